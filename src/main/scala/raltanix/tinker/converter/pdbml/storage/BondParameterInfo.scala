/*
 * Mutable holder for one bond parameter record: a type number, a class number, the bond target as
 * an integer and a bond length as a double. Every field starts at zero, and each field is reached
 * only through its getter and setter.
 */
package raltanix.tinker.converter.pdbml.storage

class BondParameterInfo extends ParameterInfo {
    private var typeNumber: Int = 0
    private var classNumber: Int = 0
    private var bondTarget: Int = 0
    private var bondLength = 0.0

    def getTypeNumber(): Int = this.typeNumber
    def setTypeNumber(newTypeNumber: Int): Unit = this.typeNumber = newTypeNumber
    def getClassNumber(): Int = this.classNumber
    def setClassNumber(newClassNumber: Int): Unit = this.classNumber = newClassNumber
    def getBondTarget(): Int = this.bondTarget
    def setBondTarget(newBondTarget: Int): Unit = this.bondTarget = newBondTarget
    def getBondLength(): Double = this.bondLength
    def setBondLength(newBondLength: Double): Unit = this.bondLength = newBondLength
}
