/*
 * Launches a separate scala process that runs ScalaPlacevent, with a heap sized from the grid file
 * named in the first argument. main checks for two to four arguments and that the file exists,
 * then readGuv or readDx fills the shared fields gridTotalNum and solventSiteNumber, and
 * guvFileSize is taken from the file length. exePlacevent turns those fields into a memory
 * estimate, rounds it up to a power of two in megabytes and passes all original arguments through
 * unchanged. The reads must finish before exePlacevent runs, because the estimate uses those
 * fields; a file with neither extension leaves the defaults 0 and 1.
 */
package raltanix.tinker.converter.guv

import sys.process._
import java.io._

object PlaceventManager {

  private[this] var guvFile: File = null
  /**
   * Starts at 1 so that a .dx file, which never sets it, counts as one solvent site in the
   * estimate.
   */
  private[this] var solventSiteNumber :Int =  1
  private[this] var gridTotalNum: Int = 0
  private[this] var guvFileSize :Long = 0

  val osName = System.getProperty("os.name")
  val shell = initShell()
  /**
   * ST_HOME is made to end with '/', or is empty when unset, so that the jar paths below resolve
   * against the working directory.
   */
  private[this] final val stHome = { val stHome_tmp = System.getenv("ST_HOME"); if(stHome_tmp==null) "" else if( stHome_tmp.last == '/' )  stHome_tmp else  stHome_tmp + "/" }
  /**
   * An optional minus, digits, an optional dot and fraction, and an optional e/d/f suffix;
   * findFirstIn matches anywhere inside a token.
   */
  private[this] val numberPattern = """[-]{0,1}[0-9]{1,}[.]{0,1}[0-9]{0,}(e|d|f){0,1}""".r

  def main(args:Array[String]){

    args.length match {
      case 2 | 3| 4 => guvFile = new File(args(0 ))
      case _=>{
        println( "[Error] Invalid number of comamnd line arguments")
        println( "(format) scala PlaceventManager [guv file path]  [molar] [gr cutoff]  [solventNumberList to be processed]" )
        println("(e.g.) scala PlaceventManager 1rvb.guv  5.5 12.0  1234" )
        return
      }
    } //match

    if(!guvFile.exists()) {
      println( "No such a file exists!!" )
      return
    } //if

    guvFileSize = guvFile.length()

    val absPath = guvFile.getAbsolutePath()

    //guvFileの読み込み
    if( absPath.endsWith(".guv") )
      readGuv()
    else if( absPath.endsWith(".dx") )
      readDx()

    exePlacevent(args)

  } //main

  //guvFileを読み込み、gridTotalNum,solventSiteNumberを求める for .guv file
  def readGuv(){
    val fis = new FileInputStream(guvFile)
    val bis = new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    var br = new BufferedReader(isr)
    try {
    br.readLine()  //ignore this line(guv model)
    val gridLine = br.readLine()
    val gridNum3d =createIntArrayFrom(gridLine)
    // Product of the grid dimensions, e.g. "64 64 64" gives 262144.
    gridTotalNum = gridNum3d.reduceLeft(_ * _)

    //read atom infomation
    val atomNumberLine = br.readLine()
    val atomNumber = atomNumberLine.replace(" ", "").toInt
    var buffer :String =  null

    // Skips one line per atom; if the file ends early, it is closed and an exception stops the
    // launch.
    for(_<-0 until atomNumber){
      buffer = br.readLine()
      if(buffer == null){
        br.close()
        throw new Exception( "Guv File is imcompleted!!" )
      } //if
    } //for

    //solvent
    val solvSiteNumberLine = br.readLine()
    solventSiteNumber = solvSiteNumberLine.replace(" ", "").toInt
    } finally { br.close() }
  } //read

  //guvFileを読み込み、gridTotalNumを求める for .dx file
  def readDx(){
    val fis = new FileInputStream(guvFile)
    val bis = new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br = new BufferedReader(isr)
    try {
    br.readLine()  //ignore
    br.readLine()  //ignore
    br.readLine()  //ignore
    br.readLine()  //ignore
    br.readLine()  //ignore
    br.readLine()  //ignore
    val gridTotalNumLine = br.readLine()
    // Uses the third number found on the seventh line.
    gridTotalNum = createIntArrayFrom(gridTotalNumLine)(2)
    } finally { br.close() }
  }

  //ScalaPlaceventの実行
  def exePlacevent(args:Array[String]){
    val classPath = stHome + "jar/scala-tinker.jar"
    val jolPath = stHome + "lib/misc/jol-cli.jar"

    //ヒープメモリー量は2(M)倍
    val heapSize = calcOptimalMemoryAmount(calcNecessaryMemoryAmount())
    println(s"Heap size:$heapSize[MB]")
    // The -J prefix hands each option to the JVM through the scala runner; the young generation is
    // half the heap, and the jol-cli jar is loaded as a Java agent.
    val jvmOption = Seq("-J-XX:+UseOnStackReplacement", s"-J-Xmx${heapSize}M", s"-J-Xms${heapSize}M",
      s"-J-Xmn${heapSize/2}M",
      "-J-XX:MetaspaceSize=128M",
      s"-J-javaagent:${jolPath}")

    (shell.split(" ").filter(_.nonEmpty).toSeq ++ Seq("scala") ++ jvmOption ++
      Seq("-classpath", classPath, "raltanix.tinker.converter.guv.ScalaPlacevent") ++ args).!
  } //ScalaPlaceventのexecute

  //? TODO さらに正規表現で、行の全てが数字に該当するならば、[]{1,20}でsplitではなくて、[]{1}でsplitする
  //空白で区切られたInt型の値を配列として返す
  def createIntArrayFrom(line:String):Array[Int] = {
    val strArray = line.split("""[ ]{1,20}""")
    // Tokens with no digits, such as empty ones from a leading space, are dropped; a token like
    // "1.5" passes the filter but makes toInt throw NumberFormatException.
    strArray.withFilter { p => numberPattern.findFirstIn(p) != None }.map(_.toInt)
  } //createIntArray

  //読み込むguvやdxFileのデータから必要となるメモリの総量を見積もる，即ち，メモリー不足にならないギリギリのメモリー量を推測
  def calcNecessaryMemoryAmount():Int={
    //guvかdxFileがfreeEnergyを表しているので，Doubleが使用される
    val guvSize = 9L * gridTotalNum *solventSiteNumber
    //population
    val populationSize = guvSize

    //?概算で１サイトあたり，x,y,zの3byteと定義
    //rismKernel rismCalculator where These are initialized by rismProcessing
    val bufferSize = 47L * gridTotalNum   //13+34

    //よくわからんが数千万程度割り増ししておく。
    val shellIndicesSize = 20000000L

    // Gives bytes over 10^6, truncated to MB. E.g. grid 262144, 2 sites, 10,000,000-byte file:
    // 4718592*2 + 12320768*2 + 20000000 + 10000000 = 64078720, which gives 64.
    val totalAmount = (guvSize + populationSize + bufferSize*2 + shellIndicesSize +guvFileSize)/(1000*1000).toDouble
    totalAmount.toInt
  } //calcNecessaryMemoryAmount

  //最適なメモリー量を２の乗数で求める
  def calcOptimalMemoryAmount(necessaryMemAmount :Int):Int ={

    // Doubles until the size reaches the need, so 64 stays 64 and 65 becomes 128; a need of 2 or
    // less gives 2.
    var optimalMemAmount = 2   //最低2MBは無条件で割り当て

    while(optimalMemAmount  < necessaryMemAmount){
      optimalMemAmount = optimalMemAmount * 2
    } //while

    optimalMemAmount
  } //calcOptimalMemoryAmount


  def  initShell():String = {
    val winPattern = """(Windows).*""".r
    osName match {
      // Matches values of os.name that begin with "Windows", such as "Windows 10".
      case winPattern(_) => "cmd /c "
      case _ => ""
    } //match
  }

} //PlaceventManager
