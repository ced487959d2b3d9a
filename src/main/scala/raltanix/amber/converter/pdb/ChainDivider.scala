/*
 * Splits PDB-format text into chains using regex parser combinators, and keeps the exact text of
 * each chain. apply runs expr over the whole input. expr first skips HEADER, REMARK, HELIX, SHEET
 * and CONECT lines, then reads DNA chains, then peptide chains, then HETATM lines, an optional END
 * and any trailing lines. Each record parser splits a line into column fields and joins the pieces
 * back together, so the output strings keep every character and line break. DNA chains come back
 * as Left, while peptide chains and single HETATM lines come back as Right.
 */
package raltanix.amber.converter.pdb

import scala.util.parsing.combinator.RegexParsers

/**
 *
 *  PDB の ATOM / HETATM 行を解析し、鎖ごとに分割する。
 *  Residue Name などは大文字と数字に限定した簡易的な正規表現で扱っている。
 *
 */

class ChainDivider extends RegexParsers {

  //終端には改行が含まれるデータにする。
  
  // Left: DNA 鎖, Right: ペプチド鎖・HETATM 行
  type Chain = Either[String, String]

  var cChainID: String = ""
  var actualSeqID: Int = 0
  var actualLastSeqID: Int = 0
    
  /**
   * Returns the pair (DNA then peptide chains, HETATM lines). On any parse failure it raises a
   * RuntimeException through sys.error with the parser's message, so a caller gets the whole split
   * or nothing.
   */
  def apply(input: String) = {
    parseAll(expr, input) match {
      case Success(result, _) => result
      case failure: NoSuccess => scala.sys.error(failure.msg)
    }
  }

  /**
   * Turned off so the blanks inside fixed-column records must be matched by the field patterns and
   * kept in the output, instead of being dropped between tokens.
   */
  override val skipWhitespace = false

  /**
   * Since `.` does not match a line break, `.*?[\n]` covers exactly one line up to and including
   * its newline, and a final line without a newline fails.
   */
  lazy val header = """^HEADER.*?[\n]""".r
  lazy val remark = """^REMARK.*?[\n]""".r
  lazy val helix = """^HELIX.*?[\n]""".r
  lazy val sheet = """^SHEET.*?[\n]""".r

  lazy val connect = """^CONECT.*?[\n]""".r
  /**
   * Matches one HELIX, SHEET or CONECT line and returns it as it stands. `^^` binds tighter than
   * `|`, so the mapping is attached to connect only.
   */
  lazy val elsePattern =
    helix |
      sheet |
      connect ^^ {
        case cnct => cnct
      }

  //***************************************************************
  //======= Base sequence

  lazy val specialTerminalBase = """^D[TAGC][35]""".r ^^ {
    case base => base
  }
  /**
   * The trailing `\s` rejects D?3 and D?5 names, which is what stops dnaLine.+ where the 3'
   * terminal lines begin.
   */
  lazy val normalBase = """^D[TAGC]\s""".r ^^ {
    case base => base
  }

  lazy val specialTerminalBase5 = """^D[TAGC]5""".r
  lazy val specialTerminalBase3 = """^D[TAGC]3""".r ^^ {
    case base => base
  }

  lazy val specialNTerminalAtomForPetide = """^\sN\s{2}""".r
  lazy val specialCTerminalAtomForPetide = """^\sOXT""".r

  //Coordinate Section
  lazy val nSpace = """^[\s]{0,6}""".r
  lazy val oneSpace = """^[\s]""".r
  lazy val up2OneSpace = """^[\s]{0,1}""".r
  lazy val up2TwoSpace = """^[\s]{0,2}""".r
  lazy val up2ThreeSpace = """^[\s]{0,3}""".r
  lazy val up2FourSpace = """^[\s]{0,4}""".r
  lazy val one2ThreeDigit = up2TwoSpace ~ """^\d{1,3}""".r ^^ { case space ~ any => space + any }
  lazy val one2FourDigit = up2ThreeSpace ~ """^\d{1,4}""".r ^^ { case space ~ any => space + any }
  /**
   * Leading padding and digits are joined back together, so right-justified numbers keep their
   * width. For example, "   42" in the five-wide atom serial field is padding "   " plus "42".
   */
  lazy val one2FiveDigit = up2FourSpace ~ """^\d{1,5}""".r ^^ { case space ~ any => space + any }

  /**
   * Both alternatives are six characters wide, which matches the record-name columns.
   */
  lazy val recordName = """^ATOM\s{2}""".r | """^HETATM""".r
  lazy val recordName2 = """^ATOM\s{2}""".r

  lazy val atomID = one2FiveDigit

  lazy val atomNamePattern = """^[A-Z0-9']{4}""".r |
    """^[A-Z0-9']{3}""".r |
    """^[A-Z0-9']{2}[\s]""".r |
    """^[A-Z0-9'][\s]{2}""".r

  /**
   * `|` keeps the first alternative that matches. For example, " N  " gives the optional space "
   * ", then fails the 4-, 3- and 2-character forms, and matches "N" plus two blanks, which makes
   * four characters in all.
   */
  lazy val atomName = up2OneSpace ~ atomNamePattern ^^ { case space ~ any => space + any }

  //not equals OXT
  lazy val atomNamePattern2 = """^[A-Z][^X][^T]""".r ||| """^[A-Z][^X][^T][0-9]""".r

  /**
   * `|||` keeps the longer match, so "HD21" yields four characters. " CA " yields " CA", and the
   * leftover blank is taken by the next field. Because X and T are refused in the second and third
   * places, " OXT" fails here, and peptideLine.+ stops just before the C-terminal line.
   */
  lazy val atomName2 = up2OneSpace ~ atomNamePattern2 ^^ { case space ~ any => space + any }

  lazy val alternateLocationIndicator = """^[A-Z\s]""".r ^^ {
    case altLocInd => altLocInd
  }

  // 末端塩基 (D?3 / D?5) または通常の残基名
  lazy val residueName = specialTerminalBase | """^[\s]{0,2}[A-Z0-9]{1,3}""".r ^^ {
    // Both alternatives yield the matched text, so a terminal base such as DA5 passes as a residue
    // name.
    case resName => resName
  }

  lazy val chainIdentifier = """^[A-Z0-9\s]""".r ^^ {
    case chainID => chainID
  }

  lazy val sequenceID = one2FourDigit ^^ {
    case seqID => seqID
  }

  lazy val insertionCode = """^[A-Z\s]""".r ^^ {
    case iCode => iCode
  }

  lazy val threeCharSkip = """^[\s]{3}""".r ^^ {
    case space => space
  }

  /**
   * Allows up to three pad spaces, an optional minus sign, one to three integer digits and exactly
   * three decimals. For example, "  12.345" and "-123.456" are both eight characters.
   */
  lazy val coordinates = up2ThreeSpace ~ """[-]{0,1}\d{1,3}[.]\d{3}""".r ^^ { case cSpace ~ any => cSpace + any }

  lazy val atom = recordName ~ atomID ~ oneSpace ~ atomName ~
    alternateLocationIndicator ~ residueName ~ oneSpace ~ chainIdentifier ~
    sequenceID ~ insertionCode ~ threeCharSkip ~ coordinates ~
    coordinates ~ coordinates ~ """.*?[\n]""".r ^^ {
      case rcrdName ~ atmID ~ cSpace ~ atmName ~ altLoc ~ resName ~
        cSpace2 ~ chainID ~ seqID ~ iCode ~ skippedChar ~ x ~ y ~ z ~ astarisk =>
        rcrdName + atmID + cSpace + atmName + altLoc + resName + cSpace2 +
          chainID + seqID + iCode + skippedChar + x + y + z + astarisk
    }

  /**
   * A TER line is accepted as an optional separator after a chain and is then dropped.
   */
  lazy val terminal = """^TER.*?[\n]""".r ^^ {
    case ter => ter
  }

  //***************************************************************
  //======= Coordinate Section
  lazy val dnaLine = recordName ~ atomID ~ oneSpace ~ atomName ~
    alternateLocationIndicator ~ normalBase ~ oneSpace ~ chainIdentifier ~
    sequenceID ~ insertionCode ~ threeCharSkip ~ coordinates ~
    coordinates ~ coordinates ~ """.*[\n]?""".r ^^ {
      // This tail is `.*[\n]?`, so unlike the other line parsers a DNA line at the very end of the
      // input needs no newline.
      case rcrdName ~ atmID ~ cSpace ~ atmName ~ altLoc ~ resName ~
        cSpace2 ~ chainID ~ seqID ~ iCode ~ skippedChar ~ x ~ y ~ z ~ astarisk =>
        rcrdName + atmID + cSpace + atmName + altLoc + resName + cSpace2 +
          chainID + seqID + iCode + skippedChar + x + y + z + astarisk
    }

  // 3' 末端
  lazy val dnaLine3terminal = recordName ~ atomID ~ oneSpace ~ atomName ~
    alternateLocationIndicator ~ specialTerminalBase3 ~ oneSpace ~
    chainIdentifier ~ sequenceID ~ """.*?[\n]""".r ^^ {
      // After the sequence ID the rest of the line is taken as one piece, so the coordinates of a
      // 3' line are not checked.
      case rcrdName ~ atmID ~ cSpace ~ atmName ~
        altLoc ~ resName ~ cSpace2 ~ chainID ~ seqID ~ astarisk =>
        rcrdName + atmID + cSpace + atmName + altLoc + resName + cSpace2 +
          chainID + seqID + astarisk
    }

  lazy val dnaLine5terminal = recordName ~ atomID ~ oneSpace ~ atomName ~
    alternateLocationIndicator ~ specialTerminalBase5 ~ oneSpace ~
    chainIdentifier ~ sequenceID ~ insertionCode ~ threeCharSkip ~
    coordinates ~ coordinates ~ coordinates ~ """.*?[\n]""".r ^^ {
      case rcrdName ~ atmID ~ cSpace ~ atmName ~ altLoc ~ resName ~
        cSpace2 ~ chainID ~ seqID ~ iCode ~ skippedChar ~ x ~ y ~ z ~ astarisk =>
        rcrdName + atmID + cSpace + atmName + altLoc + resName + cSpace2 +
          chainID + seqID + iCode + skippedChar + x + y + z + astarisk
    }

  /**
   * Each repetition is greedy and never backtracks, so each stage ends only because the next
   * line's residue name fails its pattern. A chain with no middle residue, or without either
   * terminus, is not a DNA chain.
   */
  lazy val dnaChain = dnaLine5terminal.+ ~ dnaLine.+ ~ dnaLine3terminal.+ ^^ {
    case fiveTerminus ~ middle ~ threeTerminus =>
      fiveTerminus.mkString("") + middle.mkString +
        threeTerminus.mkString("")
  }

  /**
   * Each chain may be followed by one TER line, which is consumed and dropped.
   */
  lazy val dnaChains = (dnaChain <~ opt(terminal)).+ ^^ {
    case middle =>
      middle.toArray.map(str2Left(_))
  }

  /**
   * The typed val makes the element type Chain, so the map yields Array[Chain] rather than an
   * array of Left.
   */
  def str2Left(str: String): Chain = {
    val result: Chain = Left(str); result
  }

  //********************************************************************
  //===== Petide

  lazy val peptideLineNterminal = recordName2 ~ atomID ~ oneSpace ~
    specialNTerminalAtomForPetide ~ alternateLocationIndicator ~ residueName ~
    oneSpace ~ chainIdentifier ~ sequenceID ~ insertionCode ~ threeCharSkip ~
    coordinates ~ coordinates ~ coordinates ~ """.*?[\n]""".r ^^ {
      case rcrdName ~ atmID ~ cSpace ~ atmName ~ altLoc ~ resName ~
        cSpace2 ~ chainID ~ seqID ~ iCode ~ skippedChar ~ x ~ y ~ z ~ astarisk =>
        rcrdName + atmID + cSpace + atmName + altLoc + resName + cSpace2 +
          chainID + seqID + iCode + skippedChar + x + y + z + astarisk
    }

  lazy val peptideLineCterminal = recordName2 ~ atomID ~ oneSpace ~
    specialCTerminalAtomForPetide ~ alternateLocationIndicator ~ residueName ~
    oneSpace ~ chainIdentifier ~ sequenceID ~ """.*?[\n]""".r ^^ {
      case rcrdName ~ atmID ~ cSpace ~ atmName ~ altLoc ~ resName ~
        cSpace2 ~ chainID ~ seqID ~ astarisk =>
        rcrdName + atmID + cSpace + atmName + altLoc + resName + cSpace2 +
          chainID + seqID + astarisk
    }

  lazy val peptideLine = recordName2 ~ atomID ~ oneSpace ~ atomName2 ~
    alternateLocationIndicator ~ residueName ~ oneSpace ~ chainIdentifier ~
    sequenceID ~ insertionCode ~ threeCharSkip ~ coordinates ~
    coordinates ~ coordinates ~ """.*?[\n]""".r ^^ {
      case rcrdName ~ atmID ~ cSpace ~ atmName ~ altLoc ~ resName ~
        cSpace2 ~ chainID ~ seqID ~ iCode ~ skippedChar ~ x ~ y ~ z ~ astarisk =>
        rcrdName + atmID + cSpace + atmName + altLoc + resName + cSpace2 +
          chainID + seqID + iCode + skippedChar + x + y + z + astarisk
    }

  /**
   * A peptide chain has exactly one " N  " line, then lines up to the first " OXT" line, which
   * closes it. The N lines of later residues are absorbed by peptideLine because atomName2 accepts
   * "N  ".
   */
  lazy val peptideChain = peptideLineNterminal ~ peptideLine.+ ~ peptideLineCterminal ^^ {
    case nTerminus ~ middle ~ cTerminus => nTerminus + middle.mkString + cTerminus
  }

  lazy val peptideChains = (peptideChain <~ opt(terminal)).+ ^^ {
    case middles => 
      // Printed to stdout each time the peptide block parses.
      println("[////]")
      middles.toArray.map(str2Right(_))
  }

  def str2Right(str: String): Chain = {
    val result: Chain = Right(str); result
  }

  //********************************************************************
  //======== ATOM 

  lazy val emptyChains = "" ^^ { case _ => Array[Chain]() }

  /**
   * `|||` chooses the alternative that consumes more input, so emptyChains wins only when the
   * chain parser fails; for example, a file that starts with a peptide has no DNA chains.
   * dnaChains already takes one TER per chain, so this opt(terminal) only sees a second TER.
   */
  lazy val atoms = (emptyChains ||| dnaChains) ~ opt(terminal) ~ (emptyChains ||| peptideChains) ^^ {
    case cDnaChains ~ term ~ cPeptideChains =>
      println(term getOrElse ("No terminal!!")); 
      val dna: Array[Chain] = cDnaChains
      val peptide: Array[Chain] = cPeptideChains
      dna ++ peptide
  }

  //********************************************************************
  //====== HETATM

  lazy val heteroAtom: Parser[Chain] = """^HETATM.*[\n]""".r ^^ {
    case hetatm =>
      // Each HETATM line becomes its own Right element.
      val result: Chain = Right(hetatm); result
  }

  lazy val heteroAtoms = heteroAtom.+ ^^ {
    case htatms => htatms.toArray
  }

  /**
   * If there are no HETATM lines, emptyChains gives an empty array. One TER after the HETATM lines
   * is dropped.
   */
  lazy val hetatoms: Parser[Array[Chain]] = (emptyChains ||| (heteroAtoms <~ opt(terminal))) ^^ {
    case htatms => 
      htatms     
  }

  //*******************************************************************
  //========= For document has only header and other 
  lazy val noAtoms = """.*[\n]""".r.+ ^^ {
    // expr throws these lines away. They are parsed only so that parseAll can consume the rest of
    // the input, and only lines that end in a newline count.
    case headerAndOthers => headerAndOthers.toArray

  }

  /**
   * `$` requires END to be last, apart from a final line break. Otherwise this gives "" and the
   * END line falls to noAtoms.
   */
  lazy val end = opt("""^END$""".r) ^^ {
    case test => test.getOrElse("")
  }

  lazy val expr =
    rep(header | remark | elsePattern) ~ atoms ~ hetatoms ~
      end ~ opt(noAtoms) ^^ {
        // Header lines, the END text and trailing lines are all discarded.
        case headers ~ atms ~ htatms ~ test ~ noatoms =>
          (atms, htatms)
      }

  /**
   * Parses header-type lines only and returns them as an array.
   */
  lazy val otherExp = rep(header | remark | elsePattern) ^^ {
    case headers =>
      headers.toArray
  }
}
