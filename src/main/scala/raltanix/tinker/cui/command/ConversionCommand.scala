/*
 * Joins the PDB and PDBML command tables and usage strings; PDBML entries win on clashing names.
 */
package raltanix.tinker.cui.command

trait ConversionCommand extends PDBCommand with PDBMLCommand{

  val conversionCommands = pdbCommands ++ pdbmlCommands
  val optionForConversionCommands = optionForPDBCommands ++ optionForPDBMLCommands

}
