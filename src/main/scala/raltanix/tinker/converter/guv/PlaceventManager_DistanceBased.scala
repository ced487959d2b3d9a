/*
 * Launches a separate scala process that runs ScalaPlacevent_DistanceBased, with a heap sized from
 * the .guv or .dx file named in the first argument. main checks the argument count and that the
 * file exists, and reads the grid size and solvent site count into shared fields. exePlacevent
 * turns those fields into a power-of-two heap in megabytes and forwards every argument. The
 * readers do not use try/finally, so an exception thrown while parsing leaves the file open until
 * the process ends.
 */
package raltanix.tinker.converter.guv

import sys.process._
import java.io._

object PlaceventManager_DistanceBased {

  private[this] var guvFile: File = null
  /**
   * Stays 1 for .dx input, which never sets it.
   */
  private[this] var solventSiteNumber :Int =  1
  private[this] var gridTotalNum: Int = 0
  private[this] var guvFileSize :Long = 0

  val osName = System.getProperty("os.name")
  val shell = initShell()
  /**
   * ST_HOME is made to end with '/', or is empty when unset.
   */
  private[this] final val stHome = { val stHome_tmp = System.getenv("ST_HOME"); if(stHome_tmp==null) "" else if( stHome_tmp.last == '/' )  stHome_tmp else  stHome_tmp + "/" }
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
    br.readLine()  //ignore this line(guv model)
    val gridLine = br.readLine()
    val gridNum3d =createIntArrayFrom(gridLine)
    // Total grid points, e.g. "64 64 64" gives 262144.
    gridTotalNum = gridNum3d.reduceLeft(_ * _)

    //read atom infomation
    val atomNumberLine = br.readLine()
    val atomNumber = atomNumberLine.replace(" ", "").toInt
    var buffer :String =  null

    // Skips one line per atom; if the file ends early, it is closed before the exception.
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
    br.close()
  } //read

  //guvFileを読み込み、gridTotalNumを求める for .dx file
  def readDx(){
    val fis = new FileInputStream(guvFile)
    val bis = new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br = new BufferedReader(isr)
    br.readLine()  //ignore
    br.readLine()  //ignore
    br.readLine()  //ignore
    br.readLine()  //ignore
    br.readLine()  //ignore
    br.readLine()  //ignore
    val gridTotalNumLine = br.readLine()
    // Uses the third number found on the seventh line.
    gridTotalNum = createIntArrayFrom(gridTotalNumLine)(2)
    br.close()
  }

  //ScalaPlaceventの実行
  def exePlacevent(args:Array[String]){
    val classPath = stHome + "jar/scala-tinker.jar"
    val jolPath = stHome + "lib/misc/jol-cli.jar"
    // The child runs the distance-based class instead of ScalaPlacevent; the rest of the launch is
    // the same.
    val className = "raltanix.tinker.converter.guv.ScalaPlacevent_DistanceBased"

    //ヒープメモリー量は2(M)倍
    val heapSize = calcOptimalMemoryAmount(calcNecessaryMemoryAmount())
    println(s"Heap size:$heapSize[MB]")
    // NewRatio=1 makes the young and old generations equal, which also gives about half the heap
    // to the young generation; -J forwards each option to the JVM.
    val jvmOption = Seq("-J-XX:+UseOnStackReplacement", "-J-XX:NewRatio=1", s"-J-Xmx${heapSize}M", s"-J-Xms${heapSize}M",
    "-J-XX:MetaspaceSize=128M",
    s"-J-javaagent:${jolPath}")

    (shell.split(" ").filter(_.nonEmpty).toSeq ++ Seq("scala") ++ jvmOption ++ Seq("-classpath", classPath, className) ++ args)  !
  } //ScalaPlaceventのexecute

  //? TODO さらに正規表現で、行の全てが数字に該当するならば、[]{1,20}でsplitではなくて、[]{1}でsplitする
  //空白で区切られたInt型の値を配列として返す
  def createIntArrayFrom(line:String):Array[Int] = {
    val strArray = line.split("""[ ]{1,20}""")
    // A token holding a decimal like "2.0" passes the filter but throws NumberFormatException in
    // toInt.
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

    // Bytes divided by 10^6, then truncated. E.g. 262144 points and 1 site with a 5,000,000-byte
    // file: 2359296*2 + 24641536 + 20000000 + 5000000 = 54360128, which gives 54 MB and a 64 MB
    // heap.
    val totalAmount = (guvSize + populationSize + bufferSize*2 + shellIndicesSize +guvFileSize)/(1000*1000).toDouble
    totalAmount.toInt
  } //calcNecessaryMemoryAmount

  //最適なメモリー量を２の乗数で求める
  def calcOptimalMemoryAmount(necessaryMemAmount :Int):Int ={

    // Doubles from 2 until at least the need; needs of 0 to 2 give 2.
    var optimalMemAmount = 2   //最低2MBは無条件で割り当て

    while(optimalMemAmount  < necessaryMemAmount){
      optimalMemAmount = optimalMemAmount * 2
    } //while

    optimalMemAmount
  } //calcOptimalMemoryAmount


  def  initShell():String = {
    val winPattern = """(Windows).*""".r
    osName match {
      // Any os.name that begins with "Windows" runs the command through cmd /c.
      case winPattern(_) => "cmd /c "
      case _ => ""
    } //match
  }

} //PlaceventManager_DistanceBased
