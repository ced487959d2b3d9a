package raltanix.tinker.converter.pdb.pdb23d.reader

import raltanix.tinker.converter.pdb.pdb23d.types.param.AtomParameter

import java.io.{FileInputStream, BufferedInputStream, InputStreamReader, BufferedReader}
import scala.util.matching.Regex

/** OPLS-UA のパラメータを取得するためのクラス
 */  
class FunctionalParamReaderForOPLSUA extends FunctionalParamReader {

	/** atom type -> atom class, from the atom lines of the parameter file */
	var classOfType: Map[Int, Int] = Map()
	
	/** 指定されたパラメータファイルを読み込む関数 
	 *  
	 *  Tinker のパラメータファイルは節ごとに役割が決まっているので，
	 *  その順に従って以下の関数を通して読み込んでいく
	 * 
	 *  @param inputFile 入力ファイル名(tinker の prm ファイル)
	 *  @return デフォルトパラメータが格納されている配列
	 * 
	 */
	override def startReading(inputFile: String): Array[AtomParameter] = {
			
		// 正規表現を用いて，読むべき行を抜き出す
		val atomPattern: Regex     = """biotype  """.r
		// The patterns are unanchored, so a keyword anywhere in a line selects it. The trailing
		// spaces keep longer keywords that share the prefix from matching.
		val vdwPattern: Regex      = """vdw  """.r
		val chargePattern: Regex   = """charge  """.r
		val radiusTypePattern: Regex = """radiustype """.r
		val typePattern: Regex     = """^atom """.r
			
		// 1行ごとに全てのデータを読み込む
		val fis = new FileInputStream(inputFile)
		val bis = new BufferedInputStream(fis)
		val isr = new InputStreamReader(bis)
		val br  = new BufferedReader(isr)
			
		// 読み込んだ内容を一度に格納するためのバッファを用意する
		var lineList: Array[String] = Array.empty
		val lineUnit = 500
		var buffer = br.readLine()
		var strBuffer: StringBuffer = new StringBuffer()
			
		// パラメータファイルを全て読み込む
		while (buffer != null) {
			strBuffer.append(buffer)
			strBuffer.append("\n")
			// Text is moved into lineList once it passes 500 characters. Splitting on "\n" then
			// recovers the individual lines.
			if (strBuffer.length > lineUnit) {
				lineList ++= strBuffer.toString.split("\n")
				strBuffer = new StringBuffer()
			}
			buffer = br.readLine()
		}
			
		// ストリームを閉じる
		br.close
		// This flushes the lines read after the last full chunk. Without it, the end of the file
		// would be lost.
		if (strBuffer.length > 0) {
			lineList ++= strBuffer.toString.split("\n")
			strBuffer  = null
		}
			
		// 読み込んだ行集合から，必要なパラメータ行のみを抜き出す
		val atomLineList   = lineList.filter(line => atomPattern.findFirstIn(line).isDefined)
		val vdwLineList    = lineList.filter(line => vdwPattern.findFirstIn(line).isDefined)
		val chargeLineList = lineList.filter(line => chargePattern.findFirstIn(line).isDefined)
		// Only the first radiustype line counts, and it is None when the file has none.
		val radiusTypeLine : Option[String] = lineList.find(line => radiusTypePattern.findFirstIn(line).isDefined)

		// σ値への変換方法を定める
		setSigmaCoefficient(radiusTypeLine)
		// atom 行 (atom type class ...) から，各 atom type の class を取り出す
		classOfType = lineList.filter(line => typePattern.findFirstIn(line).isDefined).map(_.split("""[ ]{1,20}""")).map(x => x(1).toInt -> x(2).toInt).toMap
			
		// 原子行から必要なデータを取り出す
		val atomInfoList   = for (line <- atomLineList)   yield getAtomInfo(line)
		val vdwInfoList    = for (line <- vdwLineList)    yield getVDWInfo(line)
		val chargeInfoList = for (line <- chargeLineList) yield getChargeInfo(line)

		// 受け皿パラメータに記録していく
		integrateInfo(atomInfoList,vdwInfoList,chargeInfoList)
	}
	
	/** 原子情報を読み取る関数 
 	 *  i.e. biotype
 	 *  
 	 *  @param 原子情報が記録されている行
 	 * 
 	 *  @return 各情報が別々に格納されたタプル
	 */
	override def getAtomInfo(line: String): AtomInfo = {
			
		// 一度 " で区切って，間は atom 名のためとっておく
		val lineArray1 = line.split("\"")
			
		// 空文字列を削除
		val lineArray2 = lineArray1(0).split("""[ ]{1,20}""").filter(p => p!="")
		// This needs at least two double quotes in the line. Otherwise index 2 is out of bounds
		// and the whole read throws.
		val lineArray3 = lineArray1(2).split("""[ ]{1,20}""").filter(p => p!="")
			
		// The first token after the closing quote is the atom type; its class, which keys the vdw
		// lookup, comes from the type's atom line. Polarity and bond count are always fixed at 0.0
		// and 0.
		val newAtomInfo = (lineArray3(0).toInt, // 原子固有のindex
			classOfType.getOrElse(lineArray3(0).toInt, lineArray3(0).toInt), // 原子のクラス
			lineArray2(2),                        // 原子の説明
			lineArray1(1),                        // 原子名
			lineArray3(0).toInt,                  // 原子番号
			0.0d,                                 // 有極性か
			0)                                    // 結合数
			println(newAtomInfo)
		newAtomInfo
	}
		
	
	/** vdw 情報を取得するための関数
	 *  
	 *  @param line 処理対象の行
	 *  @return vdw情報(タプル)
	 */
	override def getVDWInfo(line: String): VDWInfo = {
			
		// 空文字列を削除
		val lineArray = line.split("""[ ]{1,20}""").filter(p => p!="")
			 
		// Fewer than four tokens after splitting throws rather than skipping the line.
		val newVDWInfo = (lineArray(1).toInt,  // 原子のクラス
				lineArray(2).toDouble,      // 平衡距離
				lineArray(3).toDouble)                 // 深さ
		newVDWInfo
	}
	
	
	/** partial charge 情報を取得するための関数 
	 * 
	 *  @param line 処理対象の行
	 *  @return Partial Charge 情報(タプル)
	 */
	override def getChargeInfo(line: String): ChargeInfo = {
			
		// 空文字列を削除
		val lineArray = line.split("""[ ]{1,20}""").filter(p => p!="")
			 
		val newChargeInfo = (lineArray(1).toInt,  // 原子のクラス
				lineArray(2).toDouble)                 // partial charge
		newChargeInfo
	}
	
	
	/** それぞれの原子ごとに，読み込んだ情報を集結させる
	 * 
	 *  @param atomInfoList 読み込んだ原子情報の集合
	 *  @param vdwInfoList 読み込んだ VDW 情報の集合
	 *  @param chargeInfoList 読み込んだ Partial Charge 情報の集合
	 * 
	 *  @return 各原子ごとのパラメータ
	 */
	override def integrateInfo
	(atomInfoList: Array[AtomInfo], vdwInfoList: Array[VDWInfo],
	chargeInfoList: Array[ChargeInfo]): Array[AtomParameter]= {
			
		// 新しいパラメータを格納するための配列
		var atomParamArray: Array[AtomParameter] = Array.empty
				
		for (atomInfo <- atomInfoList) {
						
			// vdwParam がいつも存在するとは限らない
			val vdwParameter = vdwInfoList.find(x => x._1==atomInfo._2)
			val chargeParameter = chargeInfoList.find(x => x._1==atomInfo._1) 
					

			// The argument order is deliberate. The quoted text goes in as the residue expression,
			// and the third token before the quote goes in as the atom name.
			val info = getAtomAndResidueName(atomInfo._4,atomInfo._3)
					
			val atomName      = info._1
			val residueName   = info._2
			val terminal      = info._3
					
			// An atom with no vdw or no charge entry for its class is dropped from the result.
			// When several entries share a class, find keeps the first.
			if (vdwParameter.isDefined && chargeParameter.isDefined) {
				val newAtomParam = createNewAtomParam(atomInfo._3,atomName, residueName, terminal,vdwParameter.get,chargeParameter.get)
				atomParamArray :+= newAtomParam
			}
		}
		atomParamArray
	}
	
	
	/** 原子名や残基名の呼び方を，一般的な表記に統一する
	 * 
	 *  @param exp : 原子名
	 *  @return : 常に空の原子名，残基名，末端情報
	 */
	override def getAtomAndResidueName(exp: String): (String, String, String) = {
		
		("","","")		 
	}
	
	/** 原子名や残基名の呼び方を，一般的な表記に統一する
	 * 
	 *  @param exp : OPLS-UA での原子情報
	 *  @param exp2: OPLS-UA での原子名
	 *  @return : 一般的な表記での，原子名と残基名
	 */
	def getAtomAndResidueName(exp: String, exp2: String): (String, String, String) = {
		
		// 表記ゆれパターン（無視して OK）
		val pattern1  = """^(.*) Ion""".r
		val pattern2  = """^(.*) (.*) Ion""".r
		val pattern3  = """(.*) Peptide Amide""".r
		
		val index    = exp.lastIndexOf(" ")
		val residueExp = exp
		
		val atomExp = exp2
		
		// 原子名を代入
		val atomName   = atomExp
		
		// 残基名
		val residueName = getResidueInfoFrom(residueExp)
		
		// 末端情報
		val terminal    = getTerminalInfoFrom(residueExp)
		
		(atomName,residueName,terminal)
	}
	
	/** 残基の情報を OPLS-UA のものから，一般的なものに変換する関数
	 * 
	 *  特に，末端残基を表す記号が C-Terminal と N-Terminus の2種類，またその順序が
	 *  2通りあるので，正規表現を用いて変換する．
	 * 
	 *  @param exp OPLS-UA での残基名
	 *  @return 一般的な残基名
	 */
	override def getResidueInfoFrom(exp: String): String = {
		
		println("[method getResidueInfoFrom]"+exp)
		
		// 末端を表す正規表現
		val cTerm:  Regex = """^(C-Terminal) (.*)""".r
		val nTerm:  Regex = """^(N-Terminal) (.*)""".r
		val cTerm2: Regex = """(.*) (C-Terminus)""".r
		val nTerm2: Regex = """(.*) (N-Terminus)""".r
		val fpTerm: Regex = """([DR]-5')-(.*)""".r
		val tpTerm: Regex = """([DR]-3')-(.*)""".r
		
		// 当てはめていく
		exp match {
		// Regex extractors in a match must cover the whole string. So "Glycine C-Terminus" matches
		// only cTerm2 and gives "GLY".
		case cTerm(x,res)  => getResidueTypeFor(res) 
		case cTerm2(res,x) => getResidueTypeFor(res) 
		case nTerm(x,res)  => getResidueTypeFor(res) 
		case nTerm2(res,x) => getResidueTypeFor(res) 
		// Example: "R-3'-Hydroxyl" gives x = "R-3'" and res = "Hydroxyl", which getResidueTypeFor
		// turns into "R".
		case fpTerm(x,res) => getResidueTypeFor(res,x)
		case tpTerm(x,res) => getResidueTypeFor(res,x)
		// A bare "C-Terminal" fails cTerm, because that pattern needs a space and a residue after
		// it. It therefore reaches this literal case and yields an empty residue.
		case "C-Terminal"  => ""
		case "N-Terminal"  => ""
		case _ => getResidueTypeFor(exp) // 末端ではない通常の場合
		}
				
	}

	/** 残基のタイプ別に，一般的な残基名へ変換する関数
	 * 
	 *  @param 対象となる残基名
	 *  @return 一般的な残基名
	 * 
	 */
	override def getResidueTypeFor(exp: String, exp2: String =""): String = {
		println(exp)
		// 正規化していく
		exp match {
		// アミノ酸
		case "GLY"|"Glycine"         => "GLY"
		case "ALA"|"Alanine"         => "ALA"
		case "PHE"|"Phenylalanine"   => "PHE"
		case "LEU"|"Leucine"         => "LEU"
		case "ILE"|"Isoleucine"      => "ILE"
		case "VAL"|"Valine"          => "VAL"
		case "SER"|"Serine"          => "SER"
		case "MET"|"Methionine"      => "MET"
		case "CYS"|"Cysteine (SH)"|"CYS (SH)"|"Cysteine (SH)"    => "CYS"
		case "CYX"|"Cystine (SS)"|"CYX (SS)"|"Cystine (SH)"    => "CYX"
		case "GLU"|"Glutamic Acid"|"Glutamic Acid (COOH)"   => "GLU"
		case "GLN"|"Glutamine"          => "GLN"
		case "ASN"|"Asparagine"      => "ASN"
		case "ASP"|"Aspartic Acid"|"Aspartic Acid (COOH)"   => "ASP"
		case "PRO"|"Proline"         => "PRO"
		case "THR"|"Threonine"       => "THR"
		case "TYR"|"Tyrosine"        => "TYR"
		case "TRP"|"Tryptophan"      => "TRP"
		case "LYS"|"Lysine"          => "LYS"
		case "ARG"|"Arginine"        => "ARG"
		case "HIS"|"Histidine (+)"|"HIS (+)"         => "HIS"
		case "HID"|"Histidine (HD)"|"HIS (HD)"        => "HID"
		case "HIE"|"Histidine (HE)"|"HIS (HE)"        => "HIE"
			
		// 塩基（デオキシ）
		case "DA"|"D-Adenosine" => "DA"
		case "DT"|"D-Thymine"   => "DT"
		case "DG"|"D-Guanosine" => "DG"
		case "DC"|"D-Cytosine"  => "DC"
			
		// 塩基（RNA）
		case "RA"|"R-Adenosine" => "A"
		case "RU"|"R-Uracil"    => "U"
		case "RG"|"R-Guanosine" => "G"
		case "RC"|"R-Cytosine"  => "C"
			
			
		// 末端
		case "Phosphate"|"Hydroxyl" => {
		exp2 match {
			case "D-5'"|"D-3'" => "D"
			case "R-5'"|"R-3'" => "R"
			case _             => ""
		}
		}
			
		// 一般的な表記
		case "D-Phosphodiester" => "D"
		case "R-Phosphodiester" => "R"
			
		// イオン
		case "Magnesium"|"Magnesium Ion" => "Mg"
		case "Calcium"|"Calcium Ion"     => "Ca"
		case "Sodium"|"Sodium Ion"       => "Na"
		case "Potassium"|"Potassium Ion" => "K"
		case "Chloride"|"Chloride Ion"   => "Cl"
			
		// 特殊残基
		case "MethylAlanine (AIB)"   => "AIB"
	    case "Methane"   => "CH4"
		case "Ethane"    => "CH3"
	    // Unrecognised names are returned unchanged rather than emptied.
	    case _                       => exp	

		}
	}
}
