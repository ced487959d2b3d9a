/*
 * Holds the mutable parameter data for a single atom: its type number, class number, atom name,
 * atom type, residue code, terminal marker and valence. Most members are plain getters and
 * setters. setResidueType normalises full residue names to short codes. setComplextType splits a
 * space-separated description into parts by counting its spaces. It then either sets the atom and
 * residue types itself or passes the parts to one of the two processComplexData overloads, which
 * fill the terminal, residue and atom-type fields through the same setters.
 */
package raltanix.tinker.converter.pdbml.storage

class AtomParameterInfo extends ParameterInfo {
    private var typeNumber = 0
    private var classNumber = 0
    private var atomName = ""
    private var atomType = ""
    private var residueType = ""
    /**
     * An atom with no terminal marker keeps a single space here rather than an empty string.
     * setTerminalInfo replaces it with "C" or "N".
     */
    private var terminalInfo = " "
    private var valence = 0

    def setValence(newValence: Int): Unit = this.valence = newValence
    def getValence(): Int = valence
    def getAtomName(): String = atomName
    def setAtomName(newAtomName: String): Unit = this.atomName = newAtomName
    def getTerminalInfo(): String = terminalInfo
    def setTerminalInfo(newTerminalInfo: String): Unit = this.terminalInfo = newTerminalInfo
    def getAtomType(): String = atomType
    def setAtomType(newAtomType: String): Unit = this.atomType = newAtomType
    def getClassNumber(): Int = classNumber
    def setClassNumber(newClassNumber: Int): Unit = this.classNumber = newClassNumber
    def getTypeNumber(): Int = typeNumber
    def setTypeNumber(newTypeNumber: Int): Unit = this.typeNumber = newTypeNumber
    def getResidueType(): String = residueType

    /**
     * A three-character value is stored as given. A longer value is mapped from a full name to its
     * code, so "Cystine" becomes "CYS". A value shorter than three characters, such as "DA" or "",
     * leaves the current residue unchanged.
     */
    def setResidueType(newResidueType: String): Unit = {
        if (newResidueType.length == 3) {
            this.residueType = newResidueType
        } else if (newResidueType.length > 3) {
            newResidueType match {
                case "Glycine" => this.residueType = "GLY"
                case "Alanine" => this.residueType = "ALA"
                case "Valine" => this.residueType = "VAL"
                case "Leucine" => this.residueType = "LEU"
                case "Isoleucine" => this.residueType = "ILE"
                case "Serine" => this.residueType = "SER"
                case "Cysteine" => this.residueType = "CYS"
                case "Cystine" => this.residueType = "CYS"
                case "Proline" => this.residueType = "PRO"
                case "Phenylalanine" => this.residueType = "PHE"
                case "Tyrosine" => this.residueType = "TYR"
                case "Tryptophan" => this.residueType = "TRP"
                case "Threonine" => this.residueType = "THR"
                case "Histidine" => this.residueType = "HIS"
                case "Aspartic" => this.residueType = "ASP"
                case "Asparagine" => this.residueType = "ASN"
                case "Glutamine" => this.residueType = "GLN"
                case "Glutamic" => this.residueType = "GLU"
                case "Methionine" => this.residueType = "MET"
                case "Lysine" => this.residueType = "LYS"
                case "Arginine" => this.residueType = "ARG"
                case "R-Adenosine" => this.residueType = "RA"
                case "R-Guanosine" => this.residueType = "RG"
                case "R-Cytosine" => this.residueType = "RC"
                case "R-Uracil" => this.residueType = "RU"
                case "D-Adenosine" => this.residueType = "DA"
                case "D-Guanosine" => this.residueType = "DG"
                case "D-Cytosine" => this.residueType = "DC"
                case "D-Thymine" => this.residueType = "DT"
                // A long name not listed here is stored verbatim, so "Water" stays "Water".
                case default => this.residueType = newResidueType
            }
        }
    }
    // Splits a space-separated description into terminal, residue and atom type parts
    def setComplextType(complexType: String): Unit = {
        val spaceNum = complexType.count(_ == ' ')
        // A description with no space sets nothing.
        if (spaceNum > 0) {
            val firstSpaceLoc = complexType.indexOf(" ")
            val lastSpaceLoc = complexType.lastIndexOf(" ")
            spaceNum match {
                // With one space the first word is the residue and the last is the atom type:
                // "Glycine CA" gives residue GLY and atom CA.
                case 1 => {
                    setAtomType(complexType.substring(lastSpaceLoc + 1, complexType.length))
                    setResidueType(complexType.substring(0, firstSpaceLoc))
                }
                // With two spaces the text is cut into three words. "Lysine (+) NZ" goes to the
                // three-argument overload, which sets residue LYS and atom NZ.
                case 2 => processComplexData(complexType.substring(0, firstSpaceLoc), complexType.substring(firstSpaceLoc + 1, lastSpaceLoc), complexType.substring(lastSpaceLoc + 1, complexType.length))
                case 3 => {
                    // The second space is found inside the middle section and shifted back to a
                    // full-string index. For "N-Term Lysine (+) NZ" the first space is at 6 and
                    // the last at 17; "Lysine (+)" has its space at 6, so 7 + 6 = 13.
                    val secondSpaceLoc = complexType.substring(0, firstSpaceLoc + 1).length + complexType.substring(firstSpaceLoc + 1, lastSpaceLoc).indexOf(" ")
                    processComplexData(complexType.substring(0, firstSpaceLoc), complexType.substring(firstSpaceLoc + 1, secondSpaceLoc), complexType.substring(secondSpaceLoc + 1, lastSpaceLoc), complexType.substring(lastSpaceLoc + 1, complexType.length))
                }
                // Descriptions with four or more spaces are ignored.
                case default =>
            }
        }
    }
    /**
     * The first word can carry the residue for "Aspartic" and "Glutamic", or a terminal marker. A
     * bracketed or "Acid" second word means the residue comes from the first word.
     */
    def processComplexData(firstStr: String, secondStr: String, lastStr: String): Unit = {
        firstStr match {
            case "Aspartic" => setResidueType(firstStr)
            case "Glutamic" => setResidueType(firstStr)
            case "C-Term" => setTerminalInfo("C")
            case "N-Term" => setTerminalInfo("N")
            case default =>
        }
        secondStr match {
            case "Acid" => setAtomType(lastStr)
            case "(+)" => {
                setResidueType(firstStr)
            }
            case "(HD)" => {
                setResidueType(firstStr)
            }
            case "(HE)" => {
                setResidueType(firstStr)
            }
            case "(-SH)" => {
                setResidueType(firstStr)
            }
            case "(-SS-)" => {
                setResidueType(firstStr)
            }
            case default => {
                // Any other middle word counts only if it is a three-letter code. For "C-Term ALA
                // C" that sets ALA, while "N-Term Glycine N" leaves the residue unchanged.
                if (secondStr.length == 3)
                    setResidueType(secondStr)
            }
        }

        // The last word is always the atom type, whichever branch ran above.
        setAtomType(lastStr)
    }
    def processComplexData(firstStr: String, secondStr: String, thirdStr: String, lastStr: String): Unit = {
        firstStr match {
            case "C-Term" => setTerminalInfo("C")
            case "N-Term" => setTerminalInfo("N")
            case default =>
        }
        // The residue always comes from the second word, so "Lysine" in "N-Term Lysine (+) NZ"
        // becomes LYS.
        setResidueType(secondStr)
        thirdStr match {
            case "(+)" => {}
            case "(HD)" => {}
            case "(HE)" => {}
            case default =>
        }
        setAtomType(lastStr)
    }
    /**
     * Joins type number, terminal marker, residue, atom type, atom name and valence, separated by
     * single spaces.
     */
    override def toString(): String = s"${getTypeNumber()} ${getTerminalInfo()} ${getResidueType()} ${getAtomType()} ${getAtomName()} ${getValence()}"
}
