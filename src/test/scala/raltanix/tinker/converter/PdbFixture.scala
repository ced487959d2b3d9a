/*
 * Supplies the shared test inputs: the twochain.pdb resource as text, as a file and as its ATOM
 * and HETATM lines, plus PDBML generated from those lines. pdbmlFile cuts each fixed-column PDB
 * line into fields and writes them either as atom_site elements with a pdbx_poly_seq_scheme list,
 * or (extatom) as whitespace-separated atom_record rows. Tests pass filtered or edited line lists
 * to pdbmlFile to build variant inputs.
 */
package raltanix.tinker.converter

import java.io.File
import raltanix.TestSupport._

/** The two-chain PDB of the test resources (SEQRES, waters, an SO4), and the same as PDBML. */
object PdbFixture {
  /**
   * The leading "/" makes the lookup start at the classpath root rather than in this class's
   * package.
   */
  def resource(name: String): String = scala.io.Source.fromURL(getClass.getResource("/" + name)).mkString

  def pdbFile(dir: File, name: String = "twochain.pdb"): File = write(new File(dir, name), resource("twochain.pdb"))

  /**
   * Lines are split on "\n" only, so any "\r" stays on the end of each line.
   */
  def atomLines: Seq[String] = resource("twochain.pdb").split("\n").filter(l => l.startsWith("ATOM") || l.startsWith("HETATM"))

  /** PDBML of the same atoms, in the atom_site layout or (extatom) as category_atom_record text rows. */
  def pdbmlFile(dir: File, extatom: Boolean, name: String = "twochain.xml", lines: Seq[String] = atomLines): File = {
    // Fixed PDB columns: record name 0-6, serial 6-11, atom name 12-16, residue 17-20, chain 21,
    // residue number 22-26, x, y and z in 8-character fields from 30, element 76-78. Every line
    // must be at least 78 characters long, or substring throws.
    val rows = lines.map(l => (l.substring(0, 6).trim, l.substring(6, 11).trim, l.substring(12, 16).trim, l.substring(17, 20).trim,
      l.substring(21, 22), l.substring(22, 26).trim, l.substring(30, 38).trim, l.substring(38, 46).trim, l.substring(46, 54).trim, l.substring(76, 78).trim))
    // HETATM rows get a nil label_seq_id. The sequence scheme is built only from ATOM rows, one
    // entry per distinct (chain, number, residue) in order of first appearance, so waters and ions
    // never enter it.
    val body = if (!extatom) "<PDBx:atom_siteCategory>\n" + rows.map { case (g, id, atom, res, ch, seq, x, y, z, el) =>
      s"""<PDBx:atom_site id="$id"><PDBx:B_iso_or_equiv>0.00</PDBx:B_iso_or_equiv><PDBx:Cartn_x>$x</PDBx:Cartn_x><PDBx:Cartn_y>$y</PDBx:Cartn_y><PDBx:Cartn_z>$z</PDBx:Cartn_z>""" +
      s"""<PDBx:auth_asym_id>$ch</PDBx:auth_asym_id><PDBx:auth_atom_id>$atom</PDBx:auth_atom_id><PDBx:auth_comp_id>$res</PDBx:auth_comp_id><PDBx:auth_seq_id>$seq</PDBx:auth_seq_id>""" +
      s"""<PDBx:group_PDB>$g</PDBx:group_PDB><PDBx:label_asym_id>$ch</PDBx:label_asym_id><PDBx:label_atom_id>$atom</PDBx:label_atom_id><PDBx:label_comp_id>$res</PDBx:label_comp_id>""" +
      (if (g == "ATOM") s"<PDBx:label_seq_id>$seq</PDBx:label_seq_id>" else """<PDBx:label_seq_id xsi:nil="true" />""") +
      s"""<PDBx:occupancy>1.00</PDBx:occupancy><PDBx:pdbx_PDB_model_num>1</PDBx:pdbx_PDB_model_num><PDBx:type_symbol>$el</PDBx:type_symbol></PDBx:atom_site>"""
    }.mkString("\n") + "\n</PDBx:atom_siteCategory>\n" + "<PDBx:pdbx_poly_seq_schemeCategory>\n" +
      rows.filter(_._1 == "ATOM").map(r => (r._5, r._6, r._4)).distinct.map { case (ch, seq, res) =>
        s"""<PDBx:pdbx_poly_seq_scheme asym_id="$ch" entity_id="1" mon_id="$res" ndb_seq_num="$seq" seq_id="$seq"><PDBx:pdb_strand_id>$ch</PDBx:pdb_strand_id></PDBx:pdbx_poly_seq_scheme>"""
      }.mkString("\n") + "\n</PDBx:pdbx_poly_seq_schemeCategory>"
    else "<PDBx:category_atom_record>\n" + rows.map { case (g, id, atom, res, ch, seq, x, y, z, el) =>
      // A HETATM row gets "." in the fifth field, but its residue number still appears in the
      // sixth.
      s"""<PDBx:atom_record id="$id">$g $id $ch $ch ${if (g == "ATOM") seq else "."} $seq ? . $res 1 $el $atom 1 $x $y $z 1.00 0.00</PDBx:atom_record>"""
    }.mkString("\n") + "\n</PDBx:category_atom_record>"
    // The datablock name is TWOC, or TWOC-extatom for the row layout.
    write(new File(dir, name), s"""<?xml version="1.0" encoding="UTF-8" ?>
<PDBx:datablock datablockName="TWOC${if (extatom) "-extatom" else ""}" xmlns:PDBx="http://pdbml.pdb.org/schema/pdbx-v40.xsd" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
$body
</PDBx:datablock>
""")
  }
}
