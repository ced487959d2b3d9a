/*
 * Builds and runs the SWT window for a 3D-RISM workflow: a menu bar, a read-only log area, a
 * PDB-generation checkbox, a chain checkbox group, translation checkboxes and X/Y/Z vector fields.
 * The user opens an input PDB file and a parameter file, either through dialogs, Ctrl shortcuts or
 * an option file. Each choice is written into one shared InfoContainer. Once both paths are set,
 * the processing menu items are enabled. Choosing an item builds a matching observable/observer
 * pair and runs the observable on its own thread. open must run first, because every other method
 * reads the widgets it creates.
 */
package raltanix.tinker.gui

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.RandomAccessFile
import scala.collection.mutable.LinkedHashMap
import scala.language.implicitConversions
import org.eclipse.swt.SWT
import org.eclipse.swt.events.ModifyEvent
import org.eclipse.swt.events.ModifyListener
import org.eclipse.swt.events.SelectionAdapter
import org.eclipse.swt.events.SelectionEvent
import org.eclipse.swt.events.SelectionListener
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Display
import org.eclipse.swt.widgets.Event
import org.eclipse.swt.widgets.FileDialog
import org.eclipse.swt.widgets.Group
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.widgets.Listener
import org.eclipse.swt.widgets.Menu
import org.eclipse.swt.widgets.MenuItem
import org.eclipse.swt.widgets.Shell
import org.eclipse.swt.widgets.Text

import raltanix.tinker.gui.listener.SWTSelectionAdapter
import raltanix.tinker.gui.observable.BatchProcess
import raltanix.tinker.gui.observable.MkDir
import raltanix.tinker.gui.observable.OptionGenerator
import raltanix.tinker.gui.observable.PDB2XYZ
import raltanix.tinker.gui.observable.PDBCutter
import raltanix.tinker.gui.observable.PDBGenerator
import raltanix.tinker.gui.observable.ProgramObservable
import raltanix.tinker.gui.observable.ProgramObservableG
import raltanix.tinker.gui.observable.XYZ2ThreeD
import raltanix.tinker.gui.observable.XYZAppender
import raltanix.tinker.gui.observable.XYZTranslation
import raltanix.tinker.gui.observer.BatchProcessObserver
import raltanix.tinker.gui.observer.MkDirObserver
import raltanix.tinker.gui.observer.OptionGeneratorObserver
import raltanix.tinker.gui.observer.PDB2XYZObserver
import raltanix.tinker.gui.observer.PDBCutterObserver
import raltanix.tinker.gui.observer.PDBGeneratorObserver
import raltanix.tinker.gui.observer.ProgramObserver
import raltanix.tinker.gui.observer.XYZ2ThreeDObserver
import raltanix.tinker.gui.observer.XYZAppenderObserver
import raltanix.tinker.gui.observer.XYZTranslationObserver
import raltanix.tinker.gui.storage.InfoContainer
import raltanix.tinker.visual.ModelViewer
import raltanix.tinker.visual.reader.PDBReader

import scala.collection.JavaConversions._

class RISMSWTGUIBase {

  //TINKERパス設定のINIファイル用処理
  val stHome = System.getenv("ST_HOME") match {
    case env if env == null || env.isEmpty => ""
    case env if env.last.equals('/') => env
    case env if !env.last.equals('/') => env + "/"
    case _ => ""
  }

  /**
   * With an empty stHome this resolves to "conf/path.ini" relative to the process working
   * directory. initTinkerPath opens it on every call to open.
   */
  val pathFile = new File(stHome + "conf/path.ini")
  //ファイル設定
  val EXTENSIONS = Array[String]("*.pdb", "*.xml", "*")
  val paramEXTENSIONS = Array[String]("*.prm", "*.txt", "*")
  val optionEXTENSIONS = Array[String]("*.ini", "*")
  val directoryPrefix = new String("F-")

  /**
   * Single state object handed to every observable except BatchProcess and read back by all menu
   * and panel handlers. Replacing it after open would leave running programs holding the old
   * instance.
   */
  var infoContainer = new InfoContainer

  //GUI関係

  var shell: Shell = null

  var display: Display = null

  var layout: GridLayout = null
  //メニュー
  private var mItemOpen: MenuItem = null
  private var mItemParamOpen: MenuItem = null
  private var mItemOptionOpen: MenuItem = null
  private var mItemBatchProcess: MenuItem = null

  private var mItemMkdir: MenuItem = null
  private var mItemPDBCutter: MenuItem = null
  private var mItemPDB2XYZ: MenuItem = null
  private var mItemXYZAppender: MenuItem = null
  private var mItemXYZTranslation: MenuItem = null
  private var mItemXYZ2ThreeD: MenuItem = null
  private var mItemOptionGeneration: MenuItem = null
  private var mItemPDBGeneration: MenuItem = null
  private var mItemAvePot_add:MenuItem =null
  private var mItemAvePot_del:MenuItem =null
  private var mItemAdd:MenuItem=null
  private var mItemDelete:MenuItem=null


  private var mItemIkkatsu:MenuItem = null
  private var mItemKobetsu:MenuItem = null
  private var menuIkkatsu:Menu = null
  private var menuKobetsu:Menu = null
  private var menuCalc:Menu =null

  /**
   * Menu items keyed by name that openFile and openParamFile enable together once both files are
   * known. menuAddMethod and menuDeleteMethod add and remove the user-managed batch entry here, so
   * enabling loops must skip disposed items.
   */
  private var hashmap  : LinkedHashMap[String,MenuItem] = LinkedHashMap.empty


  private var readTimeLabel: Label = null

  /**
   * Set to true by the File-menu open handlers even when the dialog is cancelled. While it is
   * false, menuAddMethod adds its new batch entry disabled.
   */
  private var bInited = false

  var vectLabelx : Label = null
  var vectLabely : Label = null
  var vectLabelz : Label = null

  var textArea : Text = null
  var textAreaForVectorX: Text = null
  var textAreaForVectorY: Text = null
  var textAreaForVectorZ: Text = null

  /**
   * Chain ID (as a one-character string) to its checkbox. Rebuilt by initChainCheckBox and read by
   * syncPanelToData to tick the chains listed in the container.
   */
  var chainButtonMap : LinkedHashMap[String, Button] = LinkedHashMap.empty

  var chainGroup : Group = null

  var translationButton : Button = null

  var autoTranslationButton : Button = null

  var pdbGenerationButton : Button = null

  /**
   * Lets a plain SelectionEvent => Unit closure be passed to addSelectionListener, as done for the
   * Visualize item and each chain checkbox. The closure runs in widgetSelected of an
   * SWTSelectionAdapter bound to this GUI.
   */
  implicit def function2SelectionAdapter(f: (SelectionEvent) => Unit): SelectionListener = new SWTSelectionAdapter(this) {
    override def widgetSelected(e: SelectionEvent) {
      f(e)
    }
  }

  /**
   * Order matters. initMenu and initPanel create every widget the listeners and shortcuts later
   * touch, and the directory prefix and TINKER path go into the container before the window is
   * shown and any handler can fire.
   */
  def open(disp: Display): Shell = {
    display = disp
    shell = new Shell(disp)
    shell.setText("GUI for 3D-RISM")    // GUIの名前を決定
    shell.setSize(720, 520)              // GUIの大きさを決定
    // Temporary layout. initPanel replaces it with a two-column GridLayout.
    shell.setLayout(new GridLayout(1, true))
    initMenu()                          // メニューのイベントを登録する
    initPanel()
    initShortCut(shell)
    infoContainer.setDirectoryPrefix(directoryPrefix)
    // Runs on every open. A missing path.ini makes the RandomAccessFile constructor throw, and the
    // shell is then never opened.
    // A relative path in path.ini is taken from ST_HOME, e.g. "stubs/tinker/".
    infoContainer.setTinkerPath({ val p = initTinkerPath(); if (new File(p).isAbsolute) p else stHome + p })
    shell.open()                        // GUIを開く
    shell
  }

  /**
   * 各プログラムのメニュー選択時アクションを登録する。
   *
   */

  implicit def getSelectionAdapter(progName: String): SWTSelectionAdapter =
    // Implicit String-to-listener conversion. Each click builds a fresh program and observer for
    // the name, so repeated clicks start independent runs. The name must match a case in
    // createNewObserver and in createNewObservable or createNewObservable2, otherwise those return
    // null.
    new SWTSelectionAdapter(this) {
      override def widgetSelected(e: SelectionEvent) {
        // BatchProcess is the only program built from the GUI itself through createNewObservable2.
        // The others receive only infoContainer.
        val program =
          if(progName == "BatchProcess") {
            createNewObservable2(progName)
          }
          else {
            createNewObservable(progName)
          }
        val observer = createNewObserver(progName)
        program.addObserver(observer)
        // The program runs off the UI thread so the event loop keeps dispatching. Observers that
        // touch widgets have to get back onto the display thread, for example through
        // checkAsyncExec.
        val prog = new Thread(program)
        prog.start()
      }
    }

  /**
   * Maps a program name to an observer that holds this GUI. Names not listed yield null.
   */
  def createNewObserver(progName: String):ProgramObserver =  {
    progName match {
      case "BatchProcess"   => new BatchProcessObserver(this)
      case "MkDir"          => new MkDirObserver(this)
      case "PDBCutter"      => new PDBCutterObserver(this)
      case "PDB2XYZ"        => new PDB2XYZObserver(this)
      case "XYZAppender"    => new XYZAppenderObserver(this)
      case "XYZTranslation" => new XYZTranslationObserver(this)
      case "XYZ2ThreeD"     => new XYZ2ThreeDObserver(this)
      case "OptionGeneration" => new OptionGeneratorObserver(this)
      case "PDBGeneration"  => new PDBGeneratorObserver(this)
      case _                => null
    }
  }

  /**
   * Maps a program name to a program built around the shared infoContainer. "BatchProcess" is not
   * listed here and yields null, like any unknown name.
   */
  def createNewObservable(progName:String):ProgramObservable = {
    progName match {
      case "MkDir"          => new MkDir(infoContainer)
      case "PDBCutter"      => new PDBCutter(infoContainer)
      case "PDB2XYZ"        => new PDB2XYZ(infoContainer)
      case "XYZAppender"    => new XYZAppender(infoContainer)
      case "XYZTranslation" => new XYZTranslation(infoContainer)
      case "XYZ2ThreeD"     => new XYZ2ThreeD(infoContainer)
      case "OptionGeneration" => new OptionGenerator(infoContainer)
      case "PDBGeneration"  => new PDBGenerator(infoContainer)
      case _                => null
    }
  }

  /**
   * Only "BatchProcess" is mapped. That program receives the whole GUI rather than the container.
   */
  def createNewObservable2(progName:String):ProgramObservableG = {
    progName match {
      case "BatchProcess" => new BatchProcess(this)
      case _                => null
    }
  }

  /**
   * メニューを初期化するメソッド。
   */
  def initMenu() {
    //メニューを作成
    val menuBar = new Menu(shell, SWT.BAR)                        // メニューバーを追加する
    // Builds four cascades: File, Calculation (with Batch and Individual submenus), Edit Subject
    // (Add/Remove) and Visualize. Items that are reassigned later are kept in fields, and the rest
    // stay local.
    shell.setMenuBar(menuBar)
    val mItemFile = new MenuItem(menuBar, SWT.CASCADE)
    mItemFile.setText("File(&F)")
    val menuFile = new Menu(mItemFile)
    mItemFile.setMenu(menuFile)
    mItemOpen = new MenuItem(menuFile, SWT.PUSH)
    mItemOpen.setText("Open input file(&O)")

    mItemParamOpen = new MenuItem(menuFile, SWT.PUSH)
    mItemParamOpen.setText("Open parameter file(&P)")

    mItemOptionOpen = new MenuItem(menuFile, SWT.PUSH)
    mItemOptionOpen.setText("Open option file(&I)")

    val mItemClose = new MenuItem(menuFile, SWT.PUSH)
    mItemClose.setText("Quit(&Q)")

    val mItemCalc = new MenuItem(menuBar, SWT.CASCADE)
    mItemCalc.setText("Calculation(&A)")
    menuCalc = new Menu(mItemCalc)
    mItemCalc.setMenu(menuCalc)

    mItemIkkatsu = new MenuItem(menuCalc, SWT.CASCADE)
    mItemIkkatsu.setText("Batch processing")
    menuIkkatsu = new Menu(mItemIkkatsu)
    mItemIkkatsu.setMenu(menuIkkatsu)

    mItemKobetsu = new MenuItem(menuCalc, SWT.CASCADE)
    mItemKobetsu.setText("Individual processing")
    menuKobetsu = new Menu(mItemKobetsu)
    mItemKobetsu.setMenu(menuKobetsu)

    val mItemSet = new MenuItem(menuBar, SWT.CASCADE)
    mItemSet.setText("Edit Subject")
    val menuSet = new Menu(mItemSet)
    mItemSet.setMenu(menuSet)

    mItemAdd= new MenuItem(menuSet, SWT.CASCADE)
    mItemAdd.setText("Add Subject")
    val menuAdd = new Menu(mItemAdd)
    mItemAdd.setMenu(menuAdd)

    mItemDelete= new MenuItem(menuSet, SWT.CASCADE)
    mItemDelete.setText("Remove Subject")
    val menuDeleteList= new Menu(mItemDelete)
    mItemDelete.setMenu(menuDeleteList)

    // Every processing item starts disabled. openFile and openParamFile enable them only after
    // both an input file and a parameter file path are set.
    mItemBatchProcess = new MenuItem(menuIkkatsu, SWT.PUSH)
    mItemBatchProcess.setText("Do all with one click!!")
    mItemBatchProcess.setEnabled(false)

    mItemMkdir = new MenuItem(menuKobetsu, SWT.PUSH)
    mItemMkdir.setText("Make new directory")
    mItemMkdir.setEnabled(false)

    mItemPDBCutter = new MenuItem(menuKobetsu, SWT.PUSH)
    mItemPDBCutter.setText("Cut PDB file to each chain")
    mItemPDBCutter.setEnabled(false)

    mItemPDB2XYZ = new MenuItem(menuKobetsu, SWT.PUSH)
    mItemPDB2XYZ.setText("Convert pdb to xyz")
    mItemPDB2XYZ.setEnabled(false)

    mItemXYZAppender = new MenuItem(menuKobetsu, SWT.PUSH)
    mItemXYZAppender.setText("Append xyz file to other xyz file")
    mItemXYZAppender.setEnabled(false)

    mItemXYZTranslation = new MenuItem(menuKobetsu, SWT.PUSH)
    mItemXYZTranslation.setText("Translate center of gravity")
    mItemXYZTranslation.setEnabled(false)

    mItemXYZ2ThreeD = new MenuItem(menuKobetsu, SWT.PUSH)
    mItemXYZ2ThreeD.setText("Generate .3d file")
    mItemXYZ2ThreeD.setEnabled(false)

    mItemOptionGeneration = new MenuItem(menuKobetsu, SWT.PUSH)
    mItemOptionGeneration.setText("Preserve option file")
    mItemOptionGeneration.setEnabled(false)

    mItemPDBGeneration = new MenuItem(menuKobetsu, SWT.PUSH)
    mItemPDBGeneration.setText("Create PDB file for chimera")
    mItemPDBGeneration.setEnabled(false)

    // The Add and Remove entries act as a toggle pair. Add starts enabled and Remove disabled,
    // matching the empty state of the batch submenu.
    mItemAvePot_add = new MenuItem(menuAdd, SWT.PUSH)
    mItemAvePot_add.setText("平均力ポテンシャルの計算")
    mItemAvePot_add.setEnabled(true)

    mItemAvePot_del = new MenuItem(menuDeleteList, SWT.PUSH)
    mItemAvePot_del.setText("平均力ポテンシャルの計算")
    mItemAvePot_del.setEnabled(false)

    // Registers the processing items so the file-open methods can enable them in one loop. These
    // keys are separate from the program names passed to getSelectionAdapter.
    hashmap.put("BatchProcessing",mItemBatchProcess)
    hashmap.put("MkDir",mItemMkdir)
    hashmap.put("PDBCutter",mItemPDBCutter)
    hashmap.put("PDB2XYZ",mItemPDB2XYZ)
    hashmap.put("XYZAppender",mItemXYZAppender)
    hashmap.put("XYZTranslation",mItemXYZTranslation)
    hashmap.put("XYZ2ThreeD",mItemXYZ2ThreeD)
    hashmap.put("OptionGenerator" , mItemOptionGeneration )
    hashmap.put("PDBGenerator",mItemPDBGeneration)

    // Both handlers pass the same menu name, so menuAddMethod and menuDeleteMethod find the same
    // hashmap entry.
    mItemAvePot_add.addSelectionListener(
        new SelectionAdapter {
          override def widgetSelected(e:SelectionEvent) = {
            menuAddMethod("平均力ポテンシャルの計算")
          }
        }
      )
    mItemAvePot_del.addSelectionListener(
        new SelectionAdapter{
          override def widgetSelected(e:SelectionEvent) = {
            menuDeleteMethod("平均力ポテンシャルの計算")
          }
        }
      )

    // Each string argument is turned into a listener by the implicit getSelectionAdapter.
    mItemBatchProcess.addSelectionListener(getSelectionAdapter("BatchProcess"))

    mItemMkdir.addSelectionListener(   getSelectionAdapter("MkDir")  )
    mItemPDB2XYZ.addSelectionListener( getSelectionAdapter("PDB2XYZ")    )
    mItemPDBCutter.addSelectionListener(       getSelectionAdapter("PDBCutter")                  )
    mItemXYZAppender.addSelectionListener(     getSelectionAdapter("XYZAppender")                )
    mItemXYZTranslation.addSelectionListener(  getSelectionAdapter("XYZTranslation")             )
    mItemXYZ2ThreeD.addSelectionListener(      getSelectionAdapter("XYZ2ThreeD")                 )
    mItemOptionGeneration.addSelectionListener(getSelectionAdapter("OptionGeneration")           )
    mItemPDBGeneration.addSelectionListener(   getSelectionAdapter("PDBGeneration")              )
    // After the dialog, bInited is set and the container's error code is reset to 0, whether or
    // not a file was chosen.
    mItemOpen.addSelectionListener(
      new SelectionAdapter {
        override def widgetSelected(e: SelectionEvent) = {
          openFile()
          bInited = true
          infoContainer.setErrorCode(0)
        }
      }
    )

    mItemParamOpen.addSelectionListener(
      new SelectionAdapter {
        override def widgetSelected(e: SelectionEvent) = {
          openParamFile()
          bInited = true
          infoContainer.setErrorCode(0)
        }
      })
    mItemOptionOpen.addSelectionListener(
      new SelectionAdapter {
        override def widgetSelected(e: SelectionEvent) = {
          openOptionFile()
          bInited = true
          infoContainer.setErrorCode(0)
        }
      })
    // close only closes the shell. The loop in main then sees it disposed and returns.
    mItemClose.addSelectionListener(
      new SelectionAdapter {
        override def widgetSelected(e: SelectionEvent) = {
          close()
        }
      }
    )

    val mItemVisual = new MenuItem(menuBar, SWT.CASCADE)
    mItemVisual.setText("Visualize(&V)")

    val menuVisual = new Menu(mItemVisual)
    mItemVisual.setMenu(menuVisual)

    val mItemOpenVisual = new MenuItem(menuVisual, SWT.PUSH)
    mItemOpenVisual.setText("Check sturucture of target(open new OpenGL Window)")
    // Opens at most one viewer. While the container holds a ModelViewer, later clicks do nothing.
    // The PDB is read from the current input file name, which is "" if no file has been opened.
    mItemOpenVisual.addSelectionListener((e:SelectionEvent) => {
      if(infoContainer.getModelViewer() == null) {
        val pdbReader = new PDBReader()
        val aList = pdbReader.startReading(infoContainer.getFileName())
        val mViewer = new ModelViewer(aList,infoContainer.getFileName(),infoContainer.getChainListToBeProcessed(),infoContainer,display)

        // The viewer is queued on the UI thread through asyncExec and stored in the container, so
        // the null check above blocks a second one.
        display.asyncExec(mViewer)
        infoContainer.setModelViewer(mViewer)
      }
    })


  }

  /**
   * Creates the panel widgets and their listeners. Each checkbox and vector field writes straight
   * into infoContainer. When an option file has been loaded, each edit first calls
   * modidfyOptionFile.
   */
  def initPanel() {
    val translationListener = new SWTSelectionAdapter(this) {
      override def widgetSelected(e: SelectionEvent) {
        // The listener reads the checkbox's new state from the event widget, so the same code
        // works for a click made by the user.
        if(infoContainer.loadedOptionFile()) {
          infoContainer.modidfyOptionFile()
        }
        val isSelected = e.widget.asInstanceOf[Button].getSelection()
        if(isSelected) {
          gui.getInfoContainer().enableTranslation()
        }
        else {
          gui.getInfoContainer().disableTranslation()
        }
      }
    }
    val autoTranslationListener = new SWTSelectionAdapter(this) {
      override def widgetSelected(e: SelectionEvent) {
        if(infoContainer.loadedOptionFile()) {
          infoContainer.modidfyOptionFile()
        }
        val isSelected = e.widget.asInstanceOf[Button].getSelection()
        if(isSelected) {
          gui.getInfoContainer().enableAutoTranslation()
        }
        else {
          gui.getInfoContainer().disableAutoTranslation()
        }
      }
    }
    val pdbGenerationListener = new SWTSelectionAdapter(this) {
      override def widgetSelected(e: SelectionEvent) {
        if(infoContainer.loadedOptionFile()) {
          infoContainer.modidfyOptionFile()
        }
        val isSelected = e.widget.asInstanceOf[Button].getSelection()
        if(isSelected) {
          gui.getInfoContainer().enablePDBGenerationForPLT()
        }
        else {
          gui.getInfoContainer().disablePDBGenerationForPLT()
        }
      }
    }
    val pattern = """[+-]?((\d+(e\d+)?)|(((\d+(\.\d*)?)|(\.\d+))(e\d+)?[fF]?))"""
    val vectXListener = new ModifyListener() {
      def modifyText(e:ModifyEvent) {
        if(infoContainer.loadedOptionFile()) {
          infoContainer.modidfyOptionFile()
        }
        val text: String = e.widget.asInstanceOf[Text].getText()
        val isValidNumber = text.matches(pattern)
        text match {
          case t if t != "" && isValidNumber => {
            infoContainer.setTranslationVectX(text.toDouble)
          }
          case _ => ()
        }
      }
    }
    val vectYListener = new ModifyListener() {
      def modifyText(e:ModifyEvent) {
        if(infoContainer.loadedOptionFile()) {
          infoContainer.modidfyOptionFile()
        }
        val text: String = e.widget.asInstanceOf[Text].getText()
        val isValidNumber = text.matches(pattern)
        text match {
          case t if t != "" && isValidNumber => {
            infoContainer.setTranslationVectY(text.toDouble)
          }
          case _ => ()
        }
      }
    }
    val vectZListener = new ModifyListener() {
      def modifyText(e:ModifyEvent) {
        if(infoContainer.loadedOptionFile()) {
          infoContainer.modidfyOptionFile()
        }
        val text: String = e.widget.asInstanceOf[Text].getText()
        val isValidNumber = text.matches(pattern)
        text match {
          case t if t != "" && isValidNumber => {
            infoContainer.setTranslationVectZ(text.toDouble)
          }
          case _ => ()
        }
      }
    }
    // Fixed-size log area spanning four rows of the first column. The four groups created below
    // therefore stack in the second column beside it.
    val gData = new GridData()
    gData.widthHint = 400
    gData.heightHint = 370
    gData.verticalSpan = 4

    val gLayout = new GridLayout
    gLayout.numColumns = 2
    gLayout.marginRight = 100
    gLayout.marginHeight = 0

    // Two columns. The text area takes column one for four rows, the groups fill column two in
    // creation order, and readTimeLabel wraps to a fifth row.
    shell.setLayout(gLayout)

    textArea = new Text(shell,SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL )
    textArea.setLayoutData(gData)
    textArea.setEditable(false)

    val cData = new GridData
    cData.widthHint = 160
    cData.heightHint = 100

    val pGLayout = new GridLayout()
    pGLayout.numColumns = 1
    pGLayout.marginRight = 0
    pGLayout.marginHeight = 0
    pGLayout.horizontalSpacing = 100
    // Holds a single checkbox that switches PDB generation on or off in the container.
    val groupPG = new Group(shell,SWT.BORDER | SWT.MULTI)
    groupPG.setLayout(pGLayout)
    groupPG.setText("PDB Generation Option")

    pdbGenerationButton = new Button(groupPG,SWT.CHECK)
    pdbGenerationButton.setText("Generate PDB for 3D-RISM Result")
    pdbGenerationButton.addSelectionListener(pdbGenerationListener)

    val cLayout = new GridLayout()
    cLayout.numColumns = 2
    cLayout.marginRight = 200
    cLayout.marginHeight = 0
    cLayout.marginLeft = 0
    cLayout.marginBottom = 150
    cLayout.marginTop = 10
    // Starts empty. initChainCheckBox fills it with one checkbox per chain found in the input
    // file.
    val group = new Group(shell, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL)

    group.setLayout(cLayout)
    group.setSize(200,100)
    val chainLabelData = new GridData()
    chainLabelData.widthHint = 195
    chainLabelData.heightHint = 30
    chainLabelData.horizontalSpan = 2
    group.setText("Chain to be processed")
    chainGroup = group
    val c3Layout = new GridLayout
    c3Layout.numColumns = 1
    c3Layout.marginRight = 0
    c3Layout.marginHeight = 0

    val group2 = new Group(shell,SWT.BORDER | SWT.MULTI)
    group2.setLayout(c3Layout)
    group2.setText("Translation Option")

    val g2Data = new GridData()
    g2Data.widthHint = 180
    g2Data.heightHint = 20
    g2Data.verticalSpan = 1

    translationButton = new Button(group2,SWT.CHECK)
    translationButton.setText("Do translation")
    translationButton.setLayoutData(g2Data)
    translationButton.addSelectionListener(translationListener)

    autoTranslationButton = new Button(group2,SWT.CHECK)
    autoTranslationButton.setText("Use auto translation")
    autoTranslationButton.setLayoutData(g2Data)
    autoTranslationButton.addSelectionListener(autoTranslationListener)

    val c2Layout = new GridLayout
    c2Layout.numColumns = 2
    c2Layout.marginRight = 0
    c2Layout.marginHeight = 0

    val group3 = new Group(shell,SWT.BORDER | SWT.MULTI)
    group3.setLayout(c2Layout)
    group3.setText("Translation Vector")

    val g3Data = new GridData()
    g3Data.widthHint = 150
    g3Data.heightHint = 20
    g3Data.verticalSpan = 1

    vectLabelx = new Label(group3,SWT.TOP)
    vectLabelx.setText("X:")

    textAreaForVectorX = new Text(group3,SWT.BORDER)
    textAreaForVectorX.setLayoutData(g3Data)
    textAreaForVectorX.addModifyListener(vectXListener)

    vectLabely = new Label(group3,SWT.TOP)
    vectLabely.setText("Y:")
    textAreaForVectorY = new Text(group3,SWT.BORDER)
    textAreaForVectorY.setLayoutData(g3Data)
    textAreaForVectorY.addModifyListener(vectYListener)

    vectLabelz = new Label(group3,SWT.TOP)
    vectLabelz.setText("Z:")
    textAreaForVectorZ = new Text(group3,SWT.BORDER)
    textAreaForVectorZ.setLayoutData(g3Data)
    textAreaForVectorZ.addModifyListener(vectZListener)

    // Exposed through getReadTimeLabel so code outside this class can show a processing time.
    readTimeLabel = new Label(shell, SWT.NONE)
    readTimeLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL))
    readTimeLabel.setText("処理時間：")
  }

  /**
   * PDBファイルからChainリストを生成して返す。
   * @param pdbFile ChainリストーをとるPDBファイル
   */
  def getChainListFrom( pdbFile : String) :String= {
    // Scans every line. For lines longer than five characters that start with "ATOM", it takes the
    // single character at index 21 (PDB column 22) as the chain ID.
    val bR = new BufferedReader(new InputStreamReader(new FileInputStream(pdbFile)))
    val chainList = new StringBuffer()
    try {
    var line = bR.readLine()
        while( line != null) {
          line.length match {
            case length if length > 5 => {
              // A chain ID is appended only when it is not yet in the buffer, so IDs appear once,
              // in first-seen order. For example, ATOM lines with chains B, A, B give "BA".
              line.substring(0,4) match {
                case "ATOM" => {
                  /* ChainIDが既に"候補"に含まれている場合は飛ばす
                   */
                  if(chainList.toString.indexOf(line.substring(21,22)) == -1) {
                    chainList.append(line.substring(21,22))
                  }
                }
                case _ => ()
              }
            }
            case _ => ()
          }
          line = bR.readLine()
        }
    } finally {
      bR.close()
    }
    // A file with no ATOM records yields "", and no checkboxes are created.
    chainList.toString
  }

  /**
   * 入力ファイルからチェイン選択チェックボックスを初期化するメソッド。
   * @see getChainListFrom
   **/
  def initChainCheckBox() {
    // Old checkboxes are disposed first, so opening a second file never leaves buttons from the
    // previous one in the group.
    chainButtonMap.values.foreach(b => b.dispose())
    chainButtonMap.clear()
    val inputFilePath = infoContainer.getFileName()
    val chainList = getChainListFrom(inputFilePath)
    // \n を replace する
    val availableChainList = chainList.replace("\n","").sorted

    val buttonData = new GridData()
    buttonData.widthHint = 85
    buttonData.heightHint = 30

    // The sorted ID string, for example "AB" from "BA", is stored as the available chains.
    // readOptionFile later checks requested chains against it.
    infoContainer.setAvailableChainList(availableChainList)
    for(cChain <- availableChainList) {
      val aButton = new Button(chainGroup,SWT.CHECK)
      // A chain ID of '0' is shown with the label "HETATM". Every other ID is shown as its own
      // character.
      cChain match {
        case '0' => aButton.setText("HETATM")
        case _   => aButton.setText(cChain.toString)
      }

      aButton.setLayoutData(buttonData)
      // Ticking a box adds that chain to the container's processing list and unticking removes it.
      // The chain's one-character string is used both ways.
      aButton.addSelectionListener((e : SelectionEvent) => {
        if(infoContainer.loadedOptionFile()) {
          infoContainer.modidfyOptionFile()
        }
        val isSelected = e.widget.asInstanceOf[Button].getSelection()
        if(isSelected) {
          getInfoContainer().addChainToBeProcessed(cChain.toString)
        }
        else {
          getInfoContainer().removeChainToBeProcessed(cChain.toString)
        }
      }
      )
      chainButtonMap.put(cChain.toString,aButton)
    }
      // The new buttons are laid out immediately, because the group was already shown when it was
      // empty.
      chainGroup.layout(true)
  }

  /**
   * Handles only the one name matched below. It adds a push item to the Batch processing submenu,
   * registers it in hashmap so the file-open methods enable it, and flips the Add/Remove pair. A
   * second add with the name already present does nothing.
   */
  def menuAddMethod(menuName:String) = {
    menuName match {
      case "平均力ポテンシャルの計算" => {
        if (!hashmap.contains(menuName)){
          val mItemAll = new MenuItem(menuIkkatsu,SWT.PUSH)
          mItemAll.setText(menuName)
          hashmap.put(menuName,mItemAll)
          // Before any file-open handler has run, the new item starts disabled, like the other
          // processing items.
          if(!bInited){
            mItemAll.setEnabled(false)
          }
          if(hashmap.contains(menuName)) {
            mItemAvePot_add.setEnabled(false)
            mItemAvePot_del.setEnabled(true)
          }
        }
      }
      case _ =>()
    }
  }

  /**
   * Reverses menuAddMethod. It disposes the batch item, drops it from hashmap and flips the
   * Add/Remove pair back. With no entry present, nothing happens.
   */
  def menuDeleteMethod(menuName:String) = {
    menuName match {
      case "平均力ポテンシャルの計算" => {
        if(hashmap.contains(menuName)){
          // Disposing removes the item from the submenu. Removing the key keeps the enabling loops
          // from seeing it again.
          hashmap.get(menuName).get.dispose()
          hashmap.remove(menuName)
          if(!hashmap.contains(menuName)){
            mItemAvePot_del.setEnabled(false)
            mItemAvePot_add.setEnabled(true)
          }
        }
      }
      case _ =>()
    }
  }
  /**
   * InputFileを指定するメソッド。引数が無ければダイアログから選ばせる
   * @param filePath InputFileのパス
   */
  def openFile(filePath: String = "") {
    // An empty argument opens a dialog, while a path, as passed from readOptionFile, is used
    // directly. A cancelled dialog gives null, which leaves the previous file name in place.
    val file = filePath match {
      case p if p eq "" => {
        val openDialog = new FileDialog(shell, SWT.OPEN)
        openDialog.setFilterExtensions(EXTENSIONS)
        openDialog.open()
      }
      case p => p
    }

    if(file != null) {
      infoContainer.setFileName(file)
      // Chains chosen earlier are cleared only when a new file was picked.
      infoContainer.removeChainToBeProcessed(infoContainer.getChainListToBeProcessed())
    }
    if(infoContainer.getFileName() == null) {
      infoContainer.setFileName("")
    }
    // The remaining steps run only when a file was actually chosen.
    file match {
      case f if f != null => {
        initChainCheckBox()
        infoContainer.setErrorCode(0); //ファイルが読み込まれていることをひとまず意味する。通常と同様のエラー処理ができないので暫定的な処理
        // Processing items are enabled only if a parameter path is already set. Otherwise
        // openParamFile enables them later, once an input file exists.
        if(infoContainer.getParameterFilePath() != null &&
          infoContainer.getParameterFilePath() != "") {
          for(menuItem <- hashmap.values if menuItem != null) {
            if(!menuItem.isDisposed()) {
              menuItem.setEnabled(true)
            }
        }
      }
      // Must run after setFileName, because it splits the stored input path into the output
      // directory and bare file name.
      separateFilename()
      }
      case _ => ()
    }
  }


  /**
   * Splits the input path at the last "/". The part up to and including the slash becomes the
   * output directory and the rest the bare name, from which the output file name is derived.
   */
  def separateFilename() {
        var lastSlash = infoContainer.getFileName().lastIndexOf("/") + 1
        var lastEnd   = infoContainer.getFileName().length()
        infoContainer.setOutputDir(infoContainer.getFileName().substring(0,lastSlash))
        infoContainer.setFileNameWithoutPath(infoContainer.getFileName().substring(lastSlash,lastEnd))

        if(infoContainer.getFileNameWithoutPath().lastIndexOf(".") == 3 &&
          infoContainer.getFileNameWithoutPath().length() > 10) {
          // When the last dot is at index 3 and the name is longer than ten characters, the output
          // name is everything from four characters after that dot. For example, "pdb.1abc-model"
          // gives "-model".
          infoContainer.setOutputFileName(infoContainer.getFileNameWithoutPath().substring((infoContainer.getFileNameWithoutPath().lastIndexOf(".") + 5),infoContainer.getFileNameWithoutPath().length()))
        }
        else if (infoContainer.getFileNameWithoutPath().lastIndexOf(".") == -1 ){
          // A name with no dot gets "-1" appended. For example, "target" becomes "target-1".
          infoContainer.setOutputFileName(infoContainer.getFileNameWithoutPath() + "-1")
        }
        else {
          // Any other name loses its last extension. For example, "protein.pdb" becomes "protein",
          // and "abc.pdb" (too short for the first case) becomes "abc".
          infoContainer.setOutputFileName(infoContainer.getFileNameWithoutPath().substring(0,infoContainer.getFileNameWithoutPath().lastIndexOf(".")))
        }

        println("Output file name : " + infoContainer.getOutputFileName() +"\nFile name without path" + infoContainer.getFileNameWithoutPath + "\n")
        // The directory and bare name are also logged to the panel's text area, not just to
        // stdout.
        textArea.append("Dir:"                           +
               infoContainer.getOutputDir()              +
               "\n"                                      +
               "filename:"                               +
               infoContainer.getFileNameWithoutPath +
               "\n")
  }

  /**
   * ParamFileを指定するメソッド。引数が無ければダイアログから選ばせる
   */
  def openParamFile(filePath: String = "") {
    // Same dialog-or-argument pattern as openFile, filtered to parameter-file extensions. A cancel
    // keeps the previous parameter path, and a null path is normalised to "".
    val paramFile =filePath match {
      case p if p eq "" => {
        val openDialog = new FileDialog(shell, SWT.OPEN)
        openDialog.setFilterExtensions(paramEXTENSIONS)
        openDialog.open()
      }
      case p => p
    }

    if(paramFile != null) {
      infoContainer.setParameterFilePath(paramFile)
    }
    if(infoContainer.getParameterFilePath() == null) {
      infoContainer.setParameterFilePath("")
    }
    paramFile match {
      case f if f != null => {
        infoContainer.setErrorCode(0); //ファイルが読み込まれていることをひとまず意味する。通常と同様のエラー処理ができないので暫定的な処理
        // Mirrors openFile. The items are enabled here only if an input file name is already set.
        if(infoContainer.getFileName() != null && infoContainer.getFileName() != "") {
          for(menuItem <- hashmap.values if menuItem != null) {
            if(!menuItem.isDisposed()) {
              menuItem.setEnabled(true)
            }
          }
        }
        separateParamFilename()
      }
      case _ => ()
    }
  }

  /**
   * Stores only the bare parameter file name. Unlike separateFilename, nothing about the output
   * location changes.
   */
  def separateParamFilename() {
        var lastSlash = infoContainer.getParameterFilePath().lastIndexOf("/") + 1
        var lastEnd   = infoContainer.getParameterFilePath().length()
        infoContainer.setParamFileNameWithoutPath(infoContainer.getParameterFilePath().substring(lastSlash,lastEnd))

        println("Parameter file path : " + infoContainer.getParameterFilePath())
        println("\nFile name without path : " + infoContainer.getParamFileNameWithoutPath + "\n")
        textArea.append("Dir:"                +
            infoContainer.getParameterFilePath()  +
            "\n"                            +
            "filename:"                     +
            infoContainer.getParamFileNameWithoutPath +
            "\n")
  }

  def getInfoContainer() : InfoContainer= {
    infoContainer
  }
  /**
   * Dialog-only entry point. A cancelled dialog or a path that does not exist leaves all state
   * untouched.
   */
  def openOptionFile() {
    val openDialog = new FileDialog(shell, SWT.OPEN)
    openDialog.setFilterExtensions(optionEXTENSIONS)
    val file = openDialog.open()
    if(file != null) {
      val optionFile = new File(file)
      if(optionFile.exists() == true) {
        infoContainer.setOptionFile(optionFile)
        readOptionFile(optionFile)
        // The panel is synced from the data just read, before loadOptionFile is called. Setting
        // the vector fields' text fires their ModifyListeners, which write the parsed values back
        // into the container.
        syncPanelToData()
        infoContainer.loadOptionFile()
      }
    }
  }

  /**
   * Reads "Key: value" lines and dispatches on the first seven characters. The value is the text
   * after the last ':' with all spaces removed, so "InputFile : /data/x.pdb" calls
   * openFile("/data/x.pdb"). Lines of six characters or fewer are skipped.
   */
  def readOptionFile(optionFile:File) {

    val rafIn = new RandomAccessFile(optionFile,"r")
    try {
    var buffer = rafIn.readLine()
    while(buffer != null) {
        if(buffer.length > 6) {
        val strBuff = buffer
        val sIndex = strBuff.lastIndexOf(":") + 1
        val strValue = strBuff.substring(sIndex,strBuff.length()).replaceAll(" ","")
        strBuff match {
          case b if b.substring(0,7) == "InputFi" => {
            // openFile clears the chains chosen so far and rebuilds the checkboxes. A ChainTo line
            // placed before this line is therefore lost, and chain lines must follow the
            // input-file line.
            openFile(strValue)
          }
          case b if b.substring(0,7) == "Paramet" => {
            openParamFile(strValue)
          }
          case b if b.substring(0,7) == "ChainTo" => {
            infoContainer.addChainToBeProcessed(strValue)
          }
          case b if b.substring(0,7) == "ShouldT" => {
            if(strValue.matches("([Yy][Ee][Ss]|[yY])")) {
              infoContainer.enableTranslation()
            }
          }
          // Auto translation is honoured only if a ShouldT line earlier in the file already
          // enabled translation. Yes-values are "yes" in any case, "y" or "Y".
          case b if b.substring(0,7) == "UseAuto" => {
            if(infoContainer.shouldTranslate()) {
              if(strValue.matches("([Yy][Ee][Ss]|[yY])")) {
                infoContainer.enableAutoTranslation()
              }
            }
          }
          // A translation vector is taken only while auto translation is off at that point in the
          // file. With auto translation enabled earlier, this line is ignored.
          case b if b.substring(0,7) == "Transla" && (!infoContainer.allowsAutoTranslation)=> {
            infoContainer.setTranslationVectorString(strValue)
          }
          case b if b.substring(0,7) == "ShouldG" => {
            if(strValue.matches("([Yy][Ee][Ss]|[yY])")) {
              infoContainer.enablePDBGenerationForPLT()
            }
          }
          case _ => ()
        }
      }
      buffer = rafIn.readLine()
    }
    } finally {
      rafIn.close()
    }
    // After reading, every requested chain not found among the input file's available chains is
    // reported in the text area and on stdout. The chain stays in the list.
    for (cChain <- infoContainer.getChainListToBeProcessed()) {
      val found = infoContainer.getAvailableChainList().find(ch => ch == cChain)
      found match {
        case None =>
          textArea.append(("[Error]\nInvalid chain!!\n"+
                           "Please check if " +
                           cChain                 +
                           " chain in option file exists in" +
                           infoContainer.getFileName()        +
                           "  or not."))
          println("[Error]\nInvalid chain!!\n"+
                           "Please check if " +
                           cChain                 +
                           " chain in option file exists in " +
                           infoContainer.getFileName()        +
                           " or not.")
        case _ => ()
      }
    }
  }

  /**
   * Copies container state into the widgets. It unticks every chain box, ticks those whose key
   * matches a chain in the processing list, and sets the three checkboxes and the vector fields.
   */
  def syncPanelToData() {
    chainButtonMap.values.foreach(p => p.setSelection(false))
    for(cChain <- infoContainer.getChainListToBeProcessed()) {
      chainButtonMap.keys.foreach(p =>
        p match {
          case cc if cc == cChain.toString =>
            chainButtonMap.get(p).get.setSelection(true)
          case _ => ()
        }
      )
    }
    // In SWT, setSelection does not fire selection events, so these calls update the checkboxes
    // without running the listeners from initPanel.
    if(infoContainer.allowsAutoTranslation == true) {
      autoTranslationButton.setSelection(true)
    }
    else {
      autoTranslationButton.setSelection(false)
    }
    if(infoContainer.shouldTranslate() == true) {
      translationButton.setSelection(true)
    }
    else {
      translationButton.setSelection(false)
    }
    pdbGenerationButton.setSelection(infoContainer.allowGenerationPDBForPLT())
    // Unlike setSelection, setText fires the ModifyListeners on these fields. Each value therefore
    // passes back through the pattern check into the container.
    textAreaForVectorX.setText(infoContainer.getTranslationVectX().toString)
    textAreaForVectorY.setText(infoContainer.getTranslationVectY().toString)
    textAreaForVectorZ.setText(infoContainer.getTranslationVectZ().toString)
  }

  def getReadTimeLabel() : Label = {
    readTimeLabel
  }

  def close() {
    shell.close()
  }

  /**
   * TINKERのパスを決定するメソッド。ini形式のファイルを読み込む
   */
  def initTinkerPath() : String = {
    // Returns the text after the last ':' on the first line longer than six characters that starts
    // with "tinker". For example, "tinker:/opt/tinker/bin/" gives "/opt/tinker/bin/". open then
    // prefixes ST_HOME when the result is relative.
    val rafIn = new RandomAccessFile(pathFile,"r")
    var buffer = rafIn.readLine()

    while(buffer != null) {
      if(buffer.length() > 6) {
        buffer.substring(0,6) match {
          case "tinker" => {
            val sIndex = buffer.lastIndexOf(":")
            println(buffer.substring(sIndex + 1,buffer.length()))
            rafIn.close()
            // The file is closed before the early return because the loop is left at the first
            // match. Later "tinker" lines are ignored.
            return buffer.substring(sIndex + 1,buffer.length())
          }
          case _ => ()
        }
      }
      buffer = rafIn.readLine()
    }

    rafIn.close()
    // No matching line gives "". open then turns this into stHome alone, because an empty path is
    // not absolute.
    return ""
  }

  /**
   * ショートカットキーを登録するメソッド。
   */
  def initShortCut(shell : Shell) {
    shell.getDisplay().addFilter(SWT.KeyDown, new Listener {
      def handleEvent(e: Event) {
        e.keyCode match {
          case 111 => //O key
            if((e.stateMask & SWT.CTRL) !=0) {openFile()}
          case 112 => //P key
            if((e.stateMask & SWT.CTRL) != 0) {openParamFile()}
          case 120 => //X key
            if((e.stateMask & SWT.CTRL) != 0) {close()}
          case 105 => //I key
            if((e.stateMask & SWT.CTRL) != 0) {openOptionFile()}
          case _ =>
        }
      }
    })
  }

  /**
   * Run the given runnable synchronously in the UI thread. If the Display
   * is disposed, the runnable will silently not run
   *
   * @param r the runnable to run
   * @return true, if the runnable ran. Otherwise it returns false
   */
  def checkAsyncExec(r:Runnable) : Boolean = {
    // Display.isDisposed may be called from any thread, so a worker can check it before blocking.
    // syncExec then waits until r has finished on the UI thread.
    val disposed:Boolean = display.isDisposed()
    disposed match {
      case false => {
        display.syncExec(r)
        true
      }
      case true => false
    }
  }
}

/**
 * Singleton entry point. It inherits all GUI state, so observers and programs receive this object
 * as their GUI.
 */
object RISMSWTGUI extends RISMSWTGUIBase {
  /**
   * GUIメイン部
   */
  def main(args: Array[String]) {
    val disp = new Display                        // GUIのディスプレイを取得する
    val shell = open(disp)
    // Standard SWT loop. Events are dispatched until the shell is disposed by Quit, Ctrl+X or the
    // window close, and the thread sleeps whenever no event is pending.
    while (!shell.isDisposed) {                    // GUIが存在しない場合に終了する
          if(!disp.readAndDispatch) disp.sleep    // 新しいイベントが非同期で処理される
    }
    if(shell != null) shell.dispose()             // shell変数にメモリが残っていれば解放する
  }
}
