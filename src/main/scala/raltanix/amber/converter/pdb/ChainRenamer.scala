/*
 * Reads fixed-column PDB ATOM/HETATM lines and rewrites each one as an Atom in PDB format. Blank
 * chain identifiers are filled from a rotating letter list, and residues are renumbered from a
 * start value the caller chooses. apply resets the per-call counters and runs expr, which tries
 * the input first as a DNA chain and otherwise as a run of atom lines. Parser actions update the
 * shared counters as each field matches. Because chainIndex is never reset, each apply call moves
 * blank-chain naming on by at least one letter.
 */
package raltanix.amber.converter.pdb

import raltanix.amber.converter.storage.Atom

import scala.util.parsing.combinator._

/** Parser for PDB atom records that assigns chain identifiers and renumbers residues.
  *
  * Blank chain identifiers are replaced with names taken from `chainNames`; the residue
  * sequence number restarts from the initial value whenever a new chain begins.
  *
  * 0.........|.........|.........|.........|.........|.........|.........|........
  * ATOM    145  H5T   C B   6      33.196  36.844  49.650   0.00  0.00
  * HETATM 6387  O   HOH W 481      63.332  41.307  44.263  0.00  0.00
  *
  */
class ChainRenamer extends RegexParsers {

  /**
   * A blank chain identifier is looked up here by chainIndex; past the last name the letters start
   * again from "A".
   */
  val chainNames: Array[String] = Array[String]("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K")
  /**
   * Starts at -1, so the first apply call, whose initParameters adds one, names blank chains "A".
   */
  var chainIndex: Int = -1
  /**
   * Output residue number: sequenceID raises it on each change of input residue, and a chain
   * change sets it back to initialSeqID.
   */
  var cSeqID: Int = 1
  var initialSeqID: Int = 0
  /**
   * Chain of the previous peptide atom; it is empty after initParameters, so the first atom always
   * counts as a chain change.
   */
  var cChainID: String = ""
  var actualSeqID: Int = 0
  var actualLastSeqID: Int = 0
  /**
   * Column spacing carries meaning, so automatic whitespace skipping must stay off; otherwise
   * blank fields such as a space chain identifier would be consumed before their parsers run.
   */
  override val skipWhitespace: Boolean = false

  /**
   * cSeqID starts at 0 rather than initialSeqID because the first atom always triggers the
   * chain-change reset.
   */
  def initParameters(): Unit = {
    chainIndex = chainIndex + 1
    cSeqID = 0
    cChainID = ""
    actualSeqID = 0
    actualLastSeqID = 0

  }

  /**
   * Numbers each chain from iSeqID; a parse failure is thrown as a RuntimeException carrying the
   * parser message.
   */
  def apply(input: String, iSeqID: Int): String = {
    initialSeqID = iSeqID
    initParameters()

    parseAll(expr, input) match {
      case Success(result, _) => result
      case failure: NoSuccess => scala.sys.error(failure.msg)
    }
  }

  // Parser
  lazy val header: Parser[String] = """^HEADER.*?[\n]""".r
  lazy val remark: Parser[String] = """^REMARK.*?[\n]""".r
  lazy val helix: Parser[String] = """^HELIX.*?[\n]""".r
  lazy val sheet: Parser[String] = """^SHEET.*?[\n]""".r
  lazy val connect: Parser[String] = """^CONECT.*?[\n]""".r
  lazy val elsePattern: Parser[String] = helix | sheet | connect ^^ { case x => x }
  /**
   * Matches a terminal base such as DT5 and returns only the two-letter name. It runs inside atom
   * before sequenceID, so the two sequence fields still hold the previous two lines' numbers.
   */
  def specialTerminalBase: Parser[String] = """^D[TAGC]""".r ~ """[35]""".r ^^ {
    case res ~ number =>
      // a 5' terminal base after a residue change starts a new chain
      if (number == "5" && actualLastSeqID > 0 && actualSeqID != actualLastSeqID) {
        chainIndex = chainIndex + 1
        cSeqID = initialSeqID
      }
      res
  }

  lazy val normalBase: Parser[String] = """^D[TAGC]\s""".r ^^ { case x => x }

  /**
   * Turns DG5 into "DG " so the residue keeps its three-column width; specialTerminalBase3 does
   * the same for the 3' end.
   */
  def specialTerminalBase5: Parser[String] = """^D[TAGC]5""".r ^^ { case x => x.replace("5", " ") }

  def specialTerminalBase3: Parser[String] = """^D[TAGC]3""".r ^^ { case x => x.replace("3", " ") }

  // Parser
  def nSpace: Parser[String] = """^[\s]{0,6}""".r ^^ { case x => x }

  def oneSpace: Parser[String] = """^[\s]""".r ^^ { case x => x }

  def up2OneSpace: Parser[String] = """^[\s]{0,1}""".r ^^ { case x => x }

  def up2TwoSpace: Parser[String] = """^[\s]{0,2}""".r ^^ { case x => x }

  def up2ThreeSpace: Parser[String] = """^[\s]{0,3}""".r

  def up2FourSpace: Parser[String] = """^[\s]{0,4}""".r

  /**
   * Optional padding, then digits, returning only the digits: "  12" gives "12". The four- and
   * five-digit forms follow the same pattern.
   */
  def one2ThreeDigit: Parser[String] = (up2TwoSpace ~ """^\d{1,3}""".r) ^^ { case skip ~ any => any }

  def one2FourDigit: Parser[String] = (up2ThreeSpace ~ """^\d{1,4}""".r) ^^ { case skip ~ any => any }

  def one2FiveDigit: Parser[String] = (up2FourSpace ~ """^\d{1,5}""".r) ^^ { case skip ~ any => any }

  // Atom parser
  def recordName: Parser[String] = "ATOM  " | "HETATM" ^^ { case _ => "ATOM  " }

  def atomID: Parser[String] = one2FiveDigit

  /**
   * Longer forms are tried first; a shorter name must be followed by the spaces that fill its
   * field, and atomName strips them.
   */
  def atomNamePattern: Parser[String] = """^[A-Z0-9']{4}""".r | """^[A-Z0-9']{3}""".r | """^[A-Z0-9']{2}[\s]""".r | """^[A-Z0-9'][\s]{2}""".r

  def atomName: Parser[String] = (up2OneSpace ~ atomNamePattern) ^^ { case skip ~ any => any.replace(" ", "") }

  def alternateLocationIndicator: Parser[String] = """^[A-Z\s]""".r ^^ { case x => x }

  /**
   * A right-aligned residue such as "  C" becomes "C".
   */
  def residueName: Parser[String] = specialTerminalBase | """^[\s]{0,2}[A-Z0-9]{1,3}""".r ^^ { case x => x.replace(" ", "") }

  def chainIdentifier: Parser[String] = """^[A-Z0-9\s]""".r ^^ { case x => x }

  /**
   * Example with initialSeqID 1 and input residues 6, 6, 7 in one chain: the first line raises
   * cSeqID, then atom resets it to 1; the second line leaves it at 1; the third makes it 2.
   */
  def sequenceID: Parser[String] = (one2FourDigit) ^^ {
    case seqID =>
      actualLastSeqID = actualSeqID
      actualSeqID = seqID.toInt
      if (actualLastSeqID != actualSeqID) {
        cSeqID = cSeqID + 1
      }
      seqID
  }

  def insertionCode: Parser[String] = """^[A-Z\s]""".r ^^ { case x => x }

  def threeCharSkip: Parser[String] = """^[\s]{3}""".r ^^ { case x => x }

  /**
   * An optional minus sign, up to three integer digits and exactly three decimals: "  33.196"
   * gives "33.196".
   */
  def coordinates: Parser[String] = (up2ThreeSpace ~ """[-]{0,1}\d{1,3}[.]\d{3}""".r) ^^ { case skip ~ any => any }

  /**
   * Parser actions mutate state as soon as each piece matches, and backtracking does not undo
   * them, so atoms resets the residue counters before peptide reparses. Every line, including the
   * last, must end in a newline.
   */
  def atom: Parser[String] = recordName ~ atomID ~ oneSpace ~ atomName ~ alternateLocationIndicator ~ residueName ~ oneSpace ~ chainIdentifier ~ sequenceID ~ insertionCode ~ threeCharSkip ~ coordinates ~ coordinates ~ coordinates ~ ".*[\\n]".r ^^ {
    case rcrdName ~ atmID ~ skip ~ atmName ~ altLoc ~ resName ~ skip1 ~ chainID ~ seqID ~ inCode ~ skip3 ~ x ~ y ~ z ~ any =>
      val newChainID = {
        // Blank chains cycle through the names: a chainIndex of 12 gives index 1, which is "B".
        if (chainID == " ") {
          chainNames(chainIndex % chainNames.length)
        } else {
          chainID
        }
      }

      // This runs after sequenceID has already raised cSeqID for this line, so the first residue
      // of a new chain lands exactly on initialSeqID.
      if (cChainID != newChainID) {
        cSeqID = initialSeqID
      }
      cChainID = newChainID
      val atm = new Atom(rcrdName.toString, atmID.toInt, atmName, altLoc, resName, newChainID, cSeqID, x.toDouble, y.toDouble, z.toDouble)
      atm.toPDBFormat
  }

  def terminal: Parser[String] = """^TER.*?[\n]""".r ^^ { case ter =>
    chainIndex = chainIndex + 1
    cSeqID = initialSeqID
    chainIndex = chainIndex + 1
    ter
  }

  /**
   * Same layout as atom, but with a plain base residue and no chain-change reset, so numbering
   * comes only from sequenceID.
   */
  def dnaLine: Parser[String] = recordName ~ atomID ~ oneSpace ~ atomName ~ alternateLocationIndicator ~ normalBase ~ oneSpace ~ chainIdentifier ~ sequenceID ~ insertionCode ~ threeCharSkip ~ coordinates ~ coordinates ~ coordinates ~ """.*?[\n]""".r ^^ {
    case rcrdName ~ atmID ~ skip ~ atmName ~ altLoc ~ resName ~ skip1 ~ chainID ~ seqID ~ inCode ~ skip3 ~ x ~ y ~ z ~ any =>
      val newChainID = {
        if (chainID == " ") {
          chainNames(chainIndex % chainNames.length)
        } else {
          chainID
        }
      }
      val atm = new Atom(rcrdName.toString, atmID.toInt, atmName, altLoc, resName, newChainID, cSeqID, x.toDouble, y.toDouble, z.toDouble)
      atm.toPDBFormat
  }

  def dnaLine3terminal: Parser[String] = recordName ~ atomID ~ oneSpace ~ atomName ~ alternateLocationIndicator ~ specialTerminalBase3 ~ oneSpace ~ chainIdentifier ~ sequenceID ~ insertionCode ~ threeCharSkip ~ coordinates ~ coordinates ~ coordinates ~ """.*?[\n]""".r ^^ {
    case rcrdName ~ atmID ~ skip ~ atmName ~ altLoc ~ resName ~ skip1 ~ chainID ~ seqID ~ inCode ~ skip3 ~ x ~ y ~ z ~ any =>
      val newChainID = {
        if (chainID == " ") {
          chainNames(chainIndex % chainNames.length)
        } else {
          chainID
        }
      }
      val atm = new Atom(rcrdName.toString, atmID.toInt, atmName, altLoc, resName, newChainID, cSeqID, x.toDouble, y.toDouble, z.toDouble)
      atm.toPDBFormat
  }

  def dnaLine5terminal: Parser[String] = recordName ~ atomID ~ oneSpace ~ atomName ~ alternateLocationIndicator ~ specialTerminalBase5 ~ oneSpace ~ chainIdentifier ~ sequenceID ~ insertionCode ~ threeCharSkip ~ coordinates ~ coordinates ~ coordinates ~ """.*?[\n]""".r ^^ {
    case rcrdName ~ atmID ~ skip ~ atmName ~ altLoc ~ resName ~ skip1 ~ chainID ~ seqID ~ inCode ~ skip3 ~ x ~ y ~ z ~ any =>
      val newChainID = {
        if (chainID == " ") {
          chainNames(chainIndex % chainNames.length)
        } else {
          chainID
        }
      }
      val atm = new Atom(rcrdName.toString, atmID.toInt, atmName, altLoc, resName, newChainID, cSeqID, x.toDouble, y.toDouble, z.toDouble)
      atm.toPDBFormat
  }

  /**
   * Needs one or more 5' lines, then plain lines, then 3' lines, in that order; the groups are
   * joined by newlines with no trailing newline.
   */
  lazy val dnaChain: Parser[String] = (dnaLine5terminal.+ ~ dnaLine.+ ~ dnaLine3terminal.+) ^^ { case fiveTerminus ~ middle ~ threeTerminus => fiveTerminus.mkString("\n") + "\n" + middle.mkString("\n") + "\n" + threeTerminus.mkString("\n") }

  /**
   * The newline each input line ends with is consumed but not copied; the output lines are joined
   * with "\n" instead.
   */
  def peptide: Parser[String] = (atom.+) ^^ { case aminoacids => aminoacids.mkString("\n") }

  /**
   * Because the reset is wrapped in success(""), it runs only when the peptide branch is reached,
   * that is, after dnaChain has failed.
   */
  def atoms: Parser[String] = dnaChain | (success("") ^^ { x => actualSeqID = 0; actualLastSeqID = 0; x }) ~> (peptide ^^ { case atom => atom.toString })

  // root
  def expr: Parser[String] = atoms ^^ {
    case any =>
      println("----")
      any
  }
}
