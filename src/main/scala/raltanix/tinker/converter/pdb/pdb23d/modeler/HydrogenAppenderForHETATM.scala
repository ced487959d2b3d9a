package raltanix.tinker.converter.pdb.pdb23d.modeler

import raltanix.tinker.converter.pdb.pdb23d.types._
import raltanix.tinker.converter.pdb.pdb23d.types.residue.{Anion, Cation, Residue, Water}

/**
  * Collection of hydrogen-related methods for [[Residue]].
  */
trait HydrogenAppenderForHETATM extends GenericHydrogenAppender{
  /**
    * Last atom of previous residue.
    */
  var lastAtom: Option[atom.Atom] = None
  /**
    * Second last atom of previous residue.
    */
   var lastAtom2: Option[atom.Atom] = None
  /**
    * Add hydrogen to a hetero [[Residue]]
    *
    * @param residue     The hetero [[Residue]] that hydrogens need to be added.
    * @param lastResidue The residue appear before hetero [[Residue]]
    * @return an array of [[atom.Atom]]s of hydrogens
    */
  def addHydrogenToHETATM(residue: Residue, lastResidue: Residue): Array[atom.Atom] = {
    val hydrogens = addHydrogenToHeteroAtom(residue, lastResidue)

    hydrogens
  }

  /**
    * Add hydrogen to a hetero [[Residue]]
    *
    * @param residue     The residue that hydrogens need to be added.
    * @param lastResidue The residue appear before residue that hydrogens need to be added.
    * @return an array of [[atom.Atom]]s of hydrogens
    **/

  def addHydrogenToHeteroAtom(residue: Residue, lastResidue: Residue): Array[atom.Atom] = {
    // A null residue yields no hydrogens.
    if (residue != null) {
      residue match {
        case water: Water => addHydrogenForWater(water, lastResidue)
        //TODO Make sure Anion and cations don't need hydrogen
        case anion: Anion => Array.empty[atom.Atom]
        case cation: Cation => Array.empty[atom.Atom]
        case _ =>
          println(s"[Error] Failed adding hydrogen to:${residue.atoms.head.residueName.getOrElse("Empty")}")
          Array.empty[atom.Atom]

      }
    } else {
      Array.empty[atom.Atom]
    }
  }

  /**
    * Add hydrogen to a [[Water]]
    *
    * @param residue     The [[Water]] that hydrogens need to be added.
    * @param lastResidue The residue appear before [[Water]] that hydrogens need to be added.
    * @return an array of [[atom.Atom]]s of hydrogens
    */

  def addHydrogenForWater(residue: Water, lastResidue: Residue): Array[atom.Atom] = {
    // atomName.get throws if any atom in the water has no name.
    val o = residue.atoms.find(a => a.atomName.get == "O")
    val existingH1 = residue.atoms.find(a => a.atomName.get == "H1")
    val existingH2 = residue.atoms.find(a => a.atomName.get == "H2")

    if (lastResidue != null) {
      val lAtom = lastResidue.atoms.lastOption
      // A second last atom exists only when the residue has two or more atoms.
      val llAtom = lastResidue.atoms.length match {
        case 0 | 1 => None
        case x => Option(lastResidue.atoms.reverse(1))
      }
      // lastAtom and lastAtom2 persist across calls and are only overwritten when the previous
      // residue supplies them, so a null or empty lastResidue reuses atoms remembered from earlier
      // residues.
      if (lAtom != None) lastAtom = lAtom
      if (llAtom != None) lastAtom2 = llAtom
    }

    if (o == None) Array.empty[atom.Atom]
    else if (existingH1 == None && existingH2 == None) {
      // Both reference atoms are needed to place H1; otherwise no hydrogens are returned.
      if (lastAtom != None && lastAtom2 != None) {
        val h1 = createNewAtom(
          "H1",
          2002,
          o.get,
          0.96,
          lastAtom.get,
          109.5,
          lastAtom2.get,
          120.0,
          0
        )
        // H2 uses the new h1 as a reference, so h1 must be created first.
        val h2 = createNewAtom(
          "H2",
          2002,
          o.get,
          0.96,
          h1,
          109.5,
          lastAtom.get,
          120.0,
          0
        )
        Array(h1, h2)
      } else Array.empty[atom.Atom]
    } else Array.empty[atom.Atom]
  }

  /**
    * Remember the last two atoms of the given residue.
    */
  def updateLastAtoms(lastResidue: Residue): Unit = {
    if (lastResidue != null && lastResidue.atoms.length > 0) {
      val lAtom = lastResidue.atoms.lastOption
      val llAtom = lastResidue.atoms.length match {
        case 0 | 1 => None
        case x => Option(lastResidue.atoms.takeRight(2)(0))
      }
      if (lAtom != null) lastAtom = lAtom
      if (llAtom != None) lastAtom2 = llAtom
    }
  }

}
