/*
 * Merges the native, RISM and conversion command tables and their usage tables into single
 * name-keyed maps.
 */
package raltanix.tinker.cui.command

trait PreDefinedCommand extends 	NativeCommand with 
										RISMCommand with
										ConversionCommand {

  val preDefinedCommands = (nativeCommands ++ rismCommands) ++: conversionCommands
  val optionForPreDefinedCommands = (optionForNativeCommands   ++ optionForRISMCommands) ++: optionForConversionCommands
}
