/*
 * Reads force-field parameter text into an array of AtomParameter values. Implementers supply file
 * reading, parsing of atom, van der Waals and charge lines, and merging them. The trait supplies
 * the shared pieces: sigma scaling, residue-name normalisation, terminal classification and
 * construction of each parameter. sigmaCoefficient is mutable per-instance state, so
 * setSigmaCoefficient has to run before createNewAtomParam for R-MIN scaling to reach the built
 * parameters.
 */
package raltanix.tinker.converter.pdb.pdb23d.reader

import raltanix.tinker.converter.pdb.pdb23d.types.param.AtomParameter

trait FunctionalParamReader {
	
	type AtomInfo = (Int,Int,String,String,Int,Double,Int)
	type VDWInfo = (Int,Double,Double) //元素类型，范德华半径，导致最小势能
    type ChargeInfo = (Int,Double) //元素类型，point charge
    
    // Defaults to 1, so radii pass through unscaled unless setSigmaCoefficient sees R-MIN; once
    // set, it stays set for all later calls.
    var sigmaCoefficient = 1d
    
    // Joules per kilocalorie, applied to the well depth in createNewAtomParam.
    val Kcal2J = 4184.0D
    
    /**
     * 读取力场参数文本文件
     * @param inputFile 输入文件
     * @return 读取到的参数内容数组
     */
    def startReading(inputFile: String): Array[AtomParameter] 
    
    /**
     * 设置sigmaCoefficient
     * @param radiusTypeLine 定义了sigma乘数系数的数据行
     */
    def setSigmaCoefficient(radiusTypeLine: Option[String]): Unit = {
      // With no line the coefficient is left as it was, not reset.
      if(radiusTypeLine == None) { println("[Error] No radius type line found!!"); return}
     
      // For example "radiustype R-MIN" becomes "R-MIN"; any other type leaves the coefficient
      // unchanged.
      val radiusType = radiusTypeLine.get.replace("radiustype","").replace(" ", "");
      // The factor 2^(5/6) is about 1.7818, so a radius of 1.0 becomes a sigma of about 1.78.
      if( "R-MIN" equals radiusType) sigmaCoefficient = Math.pow(2, 5.0/6.0)
    }
    
    /**
     * 取得原子类型信息
     * @param line 需要解析的数据行
     */
    def getAtomInfo(line: String): AtomInfo
  
    /**
     * 取得离子范德华势信息
     * @param line 需要解析的数据行
     */
    def getVDWInfo(line: String): VDWInfo
  
    /**
     * 取得元素point charge信息
     * @param line 需要解析的数据行
     */
    def getChargeInfo(line: String): ChargeInfo 
  
    /**
     * 将原子类型信息，离子范德华势信息和元素point charge信息整合
     * @param atomInfoList 原子类型信息列表
     * @param vdwInfoList 离子范德华势信息列表
     * @param chargeInfoList 元素point charge信息列表
    */
    def integrateInfo(atomInfoList: Array[AtomInfo], 
                      vdwInfoList: Array[VDWInfo], 
                      chargeInfoList: Array[ChargeInfo]): Array[AtomParameter]
    
    /**
     * 取得原子名和残基名
     * 两位数字的残基信息：从前往后
     * 三位数字的残基信息：第一和第三个字符
     * @param exp 原子类型信息
     */
    def getAtomAndResidueName(exp: String): (String, String, String)
    
    /**
     * 取得残基信息
     * @param exp 原子类型信息
     */
    def getResidueInfoFrom(exp: String): String 
    
    /**
     * 取得残基类型信息
     * @param exp 原子类型信息
     * @param exp2 末端信息（用于Phosphate和Hydroxyl）
     */
    def getResidueTypeFor(exp: String, exp2: String = ""): String = {
     
      // Three-letter codes and full names both map to the same code; anything unmatched is
      // returned unchanged.
      exp match {
 	    case "GLY"|"Glycine" => "GLY"
 	    case "ALA"|"Alanine" => "ALA"
 	    case "PHE"|"Phenylalanine" => "PHE"
 	    case "LEU"|"Leucine" => "LEU" // aliphatic
 		case "ILE"|"Isoleucine" => "ILE"
 		case "VAL"|"Valine" => "VAL"
 		case "SER"|"Serine" => "SER" // Polar
 		case "MET"|"Methionine" => "MET"
 		case "CYS"|"Cysteine (-SH)"|"CYS (-SH)" => "CYS"
 		case "CYX"|"Cystine (-SS-)"|"CYS (-SS-)" => "CYX"
 		case "GLU"|"Glutamic Acid" => "GLU" // Charged
 		case "GLN"|"Glutamine" => "GLN"
 		case "ASN"|"Asparagine" => "ASN"
 		case "ASP"|"Aspartic Acid" => "ASP"
 		case "PRO"|"Proline" => "PRO" // special
 		case "THR"|"Threonine" => "THR"
 		case "TYR"|"Tyrosine" => "TYR" // aromatic
 		case "TRP"|"Tryptophan" => "TRP"
 		case "LYS"|"Lysine" => "LYS" // basic positive
 		case "ARG"|"Arginine" => "ARG"
 		case "HIS"|"Histidine (+)"|"HIS (+)" => "HIS"
 		case "HID"|"Histidine (HD)"|"HIS (HD)" => "HID"
 		case "HIE"|"Histidine (HE)"|"HIS (HE)" => "HIE"
	    
		case "DA"|"D-Adenosine" => "DA" //nucleic acid
 	    case "DT"|"D-Thymine" => "DT"
 	    case "DG"|"D-Guanosine" => "DG"
 	    case "DC"|"D-Cytosine" => "DC"
 	    
 	    // RNA bases collapse to single letters, while DNA keeps its D prefix.
 	    case "RA"|"R-Adenosine" => "A"
 	    case "RU"|"R-Uracil" => "U"
 	    case "RG"|"R-Guanosine" => "G"
 	    case "RC"|"R-Cytosine" => "C"
         // The strand comes from exp2, for example ("Phosphate", "D-5'") gives "D"; any other exp2
         // gives "".
         case "Phosphate"|"Hydroxyl" => exp2 match {
           case "D-5'" | "D-3'" => "D"
           case "R-5'" | "R-3'" => "R"
           case _ => ""
         }
         case "D-Phosphodiester" => "D"
         case "R-Phosphodiester" => "R"
 	    
 	    case _ => exp
 	   }
    }
    
    /**
     * 取得末端信息
     * @param exp 原子类型信息
     */
    def getTerminalInfoFrom(exp: String): String = {
      
      val cTerm = "(C-Term).*".r
      val nTerm = "(N-Term).*".r
      
      // The [^P] keeps "D-5'-Phosphate..." out of this pattern so it reaches the restricted case
      // below; "R-5'-Hydroxyl" gives "5'".
      val fpTerm = "([DR]-5')-[^P].*".r
      val fpTermRestricted = "([DR]-5'-Phosphate).*".r
      val tpTerm = "([DR]-3')-[^P].*".r
      val tpTermRestricted = "([DR]-3'-Phosphate).*".r
      
      // Regex extractors must match the whole string, so each prefix has to start exp; no match
      // gives "".
      exp match {
        case cTerm(s) => "C"
        case nTerm(s) => "N"
        case fpTerm(s) => "5'"
        case fpTermRestricted(s) => "5'_Restricted"
        case tpTerm(s) => "3'"
        case tpTermRestricted(s) => "3'_Restricted"
        case _ => ""
      }
    }
  
    // Energy (third VDW field) is converted from kcal to J, the radius (second field) is scaled by
    // the current coefficient, and the charge is used as is. For example (1, 1.9, 0.086) under
    // R-MIN gives an energy of about 359.8 and a sigma of about 3.385.
    def createNewAtomParam(atomTypeName: String, 
                         atomName: String,
                         residueName: String,
                         terminal: String,
                         vdwParameter: VDWInfo,
                         chargeParameter: ChargeInfo): AtomParameter = {
      //create new atom parameter      
      val newAtomParam = AtomParameter(Option(atomTypeName),
                                       Option(atomName),
                                       Option(residueName),
                                       Option(terminal),
                                       vdwParameter._3 * Kcal2J,
                                       vdwParameter._2  * sigmaCoefficient,
                                       chargeParameter._2)
      // Prints the scaled sigma and the full parameter on every call.
      println("simga:" + vdwParameter._2 *sigmaCoefficient)
      println(newAtomParam)
      newAtomParam
                        
    }
   
} //end of trait definition
