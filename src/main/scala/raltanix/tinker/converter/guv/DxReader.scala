/*
 * Parses an OpenDX-style grid file of guv values. The header gives per-axis point counts, the
 * origin, per-axis spacing and the total point count, followed by a flat run of numbers. readDx
 * parses the body in large text chunks, while readDx_Orig loads every line at once and prints
 * memory sizes measured with JOL. Both fill private state that the getters return, so one of them
 * must run first or the getters give empty arrays, a zero count and zero spacing. DxReaderH
 * repeats DxReader, differing only in how readDx treats data already held.
 */
package raltanix.tinker.converter.guv

import java.io._

import org.openjdk.jol.info.GraphLayout

import scala.io.Source
/**
  * Guv格式的dx文件读取类
  * @param _dxFile 读取的dx文件
  */

class DxReader (_dxFile:File){

  private[this] val dxFile=_dxFile
  /**
    * x,y,z是3个方向上的 Grid格点的数目
    */
  private[this] var gridNum3d=Array[Int]()
  /**
    * Grid总数目， 它等于：gridNum3d(0)*gridNum3d(1)*gridNum3d(2)
    */
  private[this] var gridTotalNum:Int=0
  /**
    * x,y,z 3个方向格点的分辨率
    */
  private[this] var resolution=Array.fill[Double](3)(0)
  /**
    * 获得的Grid坐标的初始位置
    */
  private[this] var origin=Array[Double]()
  /**
    * 匹配dx文件中为数字的正则表达式
    */
  private[this] val numberPattern="[-]{0,1}[0-9]{1,}[.]{0,1}[0-9]{0,}(e|d|f){0,1}".r
  /**
    * 匹配dx文件中为整数的正则表达式
    */
  private[this] val intPattern="^{0,1}[0-9]{1,}$".r
/**
  * 获得3维Grid格点上的Guv值，1维数组形式。总共的数目为：gridTotalNum
  * 实际格点位置的计算公式为：
  * {{{
  *   R_(i,j,k) = origin+i*resolution(0)+j*resolution(1)+k*resolution(2)
  * }}}
  * 前面的格点坐标轴为先x后y再z，因此这里guv也存为这种顺序
  * */
  private[this] var gUV=Array[Double]()
  /**
    * 从字符串中获得浮点型的数字数组
    */
  val  createDoubleArrayFrom=(line:String)=>{
    // Splitting on runs of spaces leaves an empty first token when a line starts with a space. The
    // unanchored pattern drops every token with no digit, such as words and that empty string. For
    // "origin -10.0 -10.0 -10.0" the result is three values of -10.0.
    line.split("[ ]{1,20}").withFilter(p=>{
      numberPattern.findFirstIn(p)!=None
    }).map(p=>{
      p.toDouble
    })
  }
  /**
    * 从字符串中获得整形的数字数组
    */
  val  createIntArrayFrom=(line:String)=>{
    // Keeps integer tokens. For a grid line such as "object 1 class gridpositions counts 65 65 65"
    // it yields 1, 65, 65, 65.
    line.split("[ ]{1,20}").filter(p=>{p!=""}).withFilter(p=>{intPattern.findFirstIn(p)!=None}).map(p=>{
      p.toInt
    })
  }

  /**
    * 从一行dx的数据中提取出由数值型guv值
    */
  val getGuvFrom=(buffer:String)=>{
    // Every non-empty token is parsed as a Double with no pattern check, so keyword text must
    // already be cut from the input.
    buffer.split("[ ]{1,20}").withFilter(p=>{p!=""}).map(p=>{p.toDouble})
  }

  /**
    * 读取dx文件的主要过程，分别读出origin，gUV等
    */
    def readDx(): Unit ={

      val fis = new FileInputStream(dxFile)
      val bis=new BufferedInputStream(fis)
      val isr = new InputStreamReader(bis)
      val br=new BufferedReader(isr)
      try {
      // The header takes exactly seven lines in fixed order: counts, origin, three deltas, one
      // skipped line, then the line carrying the item count.
      val gridLine=br.readLine()
      // slice(1,4) skips the first integer, the 1 in the example above, and keeps the three axis
      // counts, 65, 65, 65.
      gridNum3d=createIntArrayFrom(gridLine).slice(1,4)
      val originLine=br.readLine()
      origin=createDoubleArrayFrom(originLine)
      val resolutionLineX=br.readLine()
      val resolutionLineY=br.readLine()
      val resolutionLineZ=br.readLine()
      // Each delta line holds a vector, and only the component on its own axis is kept. A second
      // line of "delta 0 0.5 0" gives resolutionY = 0.5.
      val resolutionX=createDoubleArrayFrom(resolutionLineX)(0)
      val resolutionY=createDoubleArrayFrom(resolutionLineY)(1)
      val resolutionZ=createDoubleArrayFrom(resolutionLineZ)(2)

      resolution=Array[Double](resolutionX,resolutionY,resolutionZ)
      br.readLine()
      val gridTotalNumLine=br.readLine()
      // For "object 3 class array type double rank 0 items 274625 data follows" the integers are
      // 3, 0, 274625, and index 2 gives 274625.
      gridTotalNum=createIntArrayFrom(gridTotalNumLine)(2)
      val lineNumToBeRemoved=7
      println(" gridTotalNum: "+gridTotalNum)
      var buffer:String=null
      var gUVDataNumber=0

      gUV=Array[Double]()
      var bigBuffer = new StringBuilder()
      buffer=br.readLine()
      while (buffer!=null){
               // The space after each line stops the last number of one line and the first of the
               // next from merging into one token.
               bigBuffer.append(buffer)
               bigBuffer.append(" ")
               // Once about ten million characters build up, the chunk is parsed onto gUV and the
               // builder replaced, bounding the text held at once. Lines are appended whole, so a
               // chunk never ends mid-number.
               if(bigBuffer.length>=10000000){
                 gUV= gUV ++getGuvFrom(bigBuffer.toString())
                 bigBuffer=new StringBuilder()
               }
               gUVDataNumber=gUVDataNumber+1
               buffer=br.readLine()
      }
      // The leftover text is expected to hold the trailing "object " section. Only text before its
      // first occurrence is parsed, since getGuvFrom cannot turn keywords into numbers.
      if(bigBuffer.length>0){
        val remainingPart=bigBuffer.toString()
        val lastLineIndex=remainingPart.indexOf("object ")
        val validPart=remainingPart.substring(0,lastLineIndex)
        gUV=gUV++getGuvFrom(validPart)
        bigBuffer=null
      }
      println("Data line num: "+(gUVDataNumber-1))
      println("Grid total number:"+gUV.length)
      } finally {
        // Closing the outer reader closes the wrapped readers and file stream, even when header
        // parsing throws.
        br.close()
      }
    }
  /**
    * 整体读入dx文件各行后提取gUV，并输出占用内存大小
    */
  def readDx_Orig(): Unit ={

    val fis = new FileInputStream(dxFile)
    val bis=new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br=new BufferedReader(isr)
    val gridLine=br.readLine()
    gridNum3d=createIntArrayFrom(gridLine).slice(1,4)
    val originLine=br.readLine()
    origin=createDoubleArrayFrom(originLine)
    val resolutionLineX=br.readLine()
    val resolutionLineY=br.readLine()
    val resolutionLineZ=br.readLine()
    val resolutionX=createDoubleArrayFrom(resolutionLineX)(0)
    val resolutionY=createDoubleArrayFrom(resolutionLineY)(1)
    val resolutionZ=createDoubleArrayFrom(resolutionLineZ)(2)

    resolution=Array[Double](resolutionX,resolutionY,resolutionZ)
    br.readLine()
    val gridTotalNumLine=br.readLine()
    gridTotalNum=createIntArrayFrom(gridTotalNumLine)(2)
    val lineNumToBeRemoved=7
    println(" gridTotalNum: "+gridTotalNum)
    br.close()
    // The header was parsed through the BufferedReader. Source now reads the whole file again,
    // holding every line in memory at once.
    val src=Source.fromFile(dxFile)
    val streamList=src.getLines().toArray
    src.close()
    // Dropping the first seven lines removes the header, and dropping the last removes one
    // trailing line. This path therefore expects the trailer to fill exactly one line.
    val bufferList=streamList.slice(lineNumToBeRemoved,streamList.length-1)
    val gUVDataNumber=bufferList.length
    println(" Data num: "+gUVDataNumber)
    val createGuvArray=(buffer:String)=>getGuvFrom(buffer)
    // Each line becomes its own Double array, and flatMap joins them in file order.
    gUV=bufferList.map{buffer=>
          createGuvArray(buffer)
    }.flatMap(x=>x)
    println("Grid total number:"+gUV.length)

    // GraphLayout walks every object reachable from the given roots, so the two sizes cover all
    // line strings and the final array.
    val bufferListSize=GraphLayout.parseInstance(bufferList:_*).totalSize()
    println("bufferList memory size:"+bufferListSize)
    val gUVSize=GraphLayout.parseInstance(gUV).totalSize()
    println("gUV memory size:"+gUVSize)

  }
  /**
    * 返回三维格点的1维Guv值数组
    */
  def getGuvList():Array[Double]={
    // Returns the internal array itself, not a copy, so a caller's changes show up in this reader.
    gUV
  }
  /**
    * 返回dx文件中初始原点信息
    */
  def getOrigin():Array[Double]={origin}
  /**
    * 获得dx文件中对应Grid格点的分辨率
    */
  def getResolution():Array[Double]={resolution}
  /**
    * 获得dx文件中对应Grid格点个数
    */
  def getGridTotalNum():Int={
    // Taken from the item count on the data header rather than computed from gridNum3d. It can
    // differ from gUV.length, which readDx prints beside it.
    gridTotalNum
  }
  /**
    * 返回x,y,z这3个方向上分别的Grid格点个数
    */
  def getGridNum3d():Array[Int]={
    gridNum3d
  }
}
/**
 * Mirrors DxReader member for member. The one difference is that readDx here does not reset gUV
 * before reading.
 */
class DxReaderH (_dxFile:File){

  private[this] val dxFile=_dxFile
  /**
    * x,y,z是3个方向上的 Grid格点的数目
    */
  private[this] var gridNum3d=Array[Int]()
  /**
    * Grid总数目， 它等于：gridNum3d(0)*gridNum3d(1)*gridNum3d(2)
    */
  private[this] var gridTotalNum:Int=0
  /**
    * x,y,z 3个方向格点的分辨率
    */
  private[this] var resolution=Array.fill[Double](3)(0)
  /**
    * 获得的Grid坐标的初始位置
    */
  private[this] var origin=Array[Double]()
  /**
    * 匹配dx文件中为数字的正则表达式
    */
  private[this] val numberPattern="[-]{0,1}[0-9]{1,}[.]{0,1}[0-9]{0,}(e|d|f){0,1}".r
  /**
    * 匹配dx文件中为整数的正则表达式
    */
  private[this] val intPattern="^{0,1}[0-9]{1,}$".r
  /**
    * 获得3维Grid格点上的Guv值，1维数组形式。总共的数目为：gridTotalNum
    * 实际格点位置的计算公式为：
    * {{{
    *   R_(i,j,k) = origin+i*resolution(0)+j*resolution(1)+k*resolution(2)
    * }}}
    * 前面的格点坐标轴为先x后y再z，因此这里guv也存为这种顺序
    * */
  private[this] var gUV=Array[Double]()
  /**
    * 从字符串中获得浮点型的数字数组
    */
  val  createDoubleArrayFrom=(line:String)=>{
    line.split("[ ]{1,20}").withFilter(p=>{
      numberPattern.findFirstIn(p)!=None
    }).map(p=>{
      p.toDouble
    })
  }
  /**
    * 从字符串中获得整形的数字数组
    */
  val  createIntArrayFrom=(line:String)=>{
    line.split("[ ]{1,20}").filter(p=>{p!=""}).withFilter(p=>{intPattern.findFirstIn(p)!=None}).map(p=>{
      p.toInt
    })
  }

  /**
    * 从一行dx的数据中提取出由数值型guv值
    */
  val getGuvFrom=(buffer:String)=>{
    buffer.split("[ ]{1,20}").withFilter(p=>{p!=""}).map(p=>{p.toDouble})
  }

  /**
    * 读取dx文件的主要过程，分别读出origin，gUV等
    */
  def readDx(): Unit ={

    val fis = new FileInputStream(dxFile)
    val bis=new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br=new BufferedReader(isr)
    try {
    val gridLine=br.readLine()
    gridNum3d=createIntArrayFrom(gridLine).slice(1,4)
    val originLine=br.readLine()
    origin=createDoubleArrayFrom(originLine)
    val resolutionLineX=br.readLine()
    val resolutionLineY=br.readLine()
    val resolutionLineZ=br.readLine()
    val resolutionX=createDoubleArrayFrom(resolutionLineX)(0)
    val resolutionY=createDoubleArrayFrom(resolutionLineY)(1)
    val resolutionZ=createDoubleArrayFrom(resolutionLineZ)(2)

    resolution=Array[Double](resolutionX,resolutionY,resolutionZ)
    br.readLine()
    val gridTotalNumLine=br.readLine()
    gridTotalNum=createIntArrayFrom(gridTotalNumLine)(2)
    val lineNumToBeRemoved=7
    println(" gridTotalNum: "+gridTotalNum)
    var buffer:String=null
    var gUVDataNumber=0

    // gUV is not cleared before this loop, so a second readDx call on the same instance appends
    // its values after those already held.
    var bigBuffer = new StringBuilder()
    buffer=br.readLine()
    while (buffer!=null){
      bigBuffer.append(buffer)
      bigBuffer.append(" ")
      if(bigBuffer.length>=10000000){
        gUV= gUV ++getGuvFrom(bigBuffer.toString())
        bigBuffer=new StringBuilder()
      }
      gUVDataNumber=gUVDataNumber+1
      buffer=br.readLine()
    }
    if(bigBuffer.length>0){
      val remainingPart=bigBuffer.toString()
      // Same trailer cut as in DxReader: only text before the first "object " in the final chunk
      // is parsed.
      val lastLineIndex=remainingPart.indexOf("object ")
      val validPart=remainingPart.substring(0,lastLineIndex)
      gUV=gUV++getGuvFrom(validPart)
      bigBuffer=null
    }
    println("Data line num: "+(gUVDataNumber-1))
    println("Grid total number:"+gUV.length)
    } finally {
      br.close()
    }
  }
  /**
    * 整体读入dx文件各行后提取gUV，并输出占用内存大小
    */
  def readDx_Orig(): Unit ={

    val fis = new FileInputStream(dxFile)
    val bis=new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br=new BufferedReader(isr)
    val gridLine=br.readLine()
    gridNum3d=createIntArrayFrom(gridLine).slice(1,4)
    val originLine=br.readLine()
    origin=createDoubleArrayFrom(originLine)
    val resolutionLineX=br.readLine()
    val resolutionLineY=br.readLine()
    val resolutionLineZ=br.readLine()
    val resolutionX=createDoubleArrayFrom(resolutionLineX)(0)
    val resolutionY=createDoubleArrayFrom(resolutionLineY)(1)
    val resolutionZ=createDoubleArrayFrom(resolutionLineZ)(2)

    resolution=Array[Double](resolutionX,resolutionY,resolutionZ)
    br.readLine()
    val gridTotalNumLine=br.readLine()
    gridTotalNum=createIntArrayFrom(gridTotalNumLine)(2)
    val lineNumToBeRemoved=7
    println(" gridTotalNum: "+gridTotalNum)

          br.close()
          val src=Source.fromFile(dxFile)
          val streamList=src.getLines().toArray
          src.close()
          // As in DxReader.readDx_Orig, seven header lines and one trailing line are removed.
          val bufferList=streamList.slice(lineNumToBeRemoved,streamList.length-1)
          val gUVDataNumber=bufferList.length
          println(" Data num: "+gUVDataNumber)
          val createGuvArray=(buffer:String)=>getGuvFrom(buffer)
          gUV=bufferList.map{buffer=>
            createGuvArray(buffer)
          }.flatMap(x=>x)
          println("Grid total number:"+gUV.length)

          val bufferListSize=GraphLayout.parseInstance(bufferList:_*).totalSize()
          println("bufferList memory size:"+bufferListSize)
          val gUVSize=GraphLayout.parseInstance(gUV).totalSize()
          println("gUV memory size:"+gUVSize)

  }
  /**
    * 返回三维格点的1维Guv值数组
    */
  def getGuvList():Array[Double]={
    // As in DxReader, the internal array is returned directly.
    gUV
  }
  /**
    * 返回dx文件中初始原点信息
    */
  def getOrigin():Array[Double]={origin}
  /**
    * 获得dx文件中对应Grid格点的分辨率
    */
  def getResolution():Array[Double]={resolution}
  /**
    * 获得dx文件中对应Grid格点个数
    */
  def getGridTotalNum():Int={
    gridTotalNum
  }
  /**
    * 返回x,y,z这3个方向上分别的Grid格点个数
    */
  def getGridNum3d():Array[Int]={
    gridNum3d
  }
}
