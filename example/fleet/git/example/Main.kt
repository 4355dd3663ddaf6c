// The start: does the host's part and no more. It creates the stand-in host, loads GitPlugin on the workspace
// folder given as argument and reads commands from standard input, one a line (see README).
package fleet.git.example

import com.jetbrains.rhizomedb.Db
import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.diff.frontend.loadWorkingCopyEditor
import fleet.frontend.filetree.extension.internal.fileTreeView
import fleet.frontend.WindowHeaderWidget
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.layout.DialogEntity
import fleet.frontend.layout.TabEntity
import fleet.frontend.notifications.NotificationEntity
import fleet.frontend.notifications.notificationLog
import fleet.frontend.editor.EditorCaret
import fleet.frontend.settings.FrontendSettings
import fleet.frontend.settings.settingsView
import fleet.frontend.ui.editor.EditorGutter
import fleet.frontend.ui.editor.EditorScrollbar
import fleet.git.frontend.GitPlugin
import fleet.supervisor.api.welcomeScreenView
import fleet.kernel.plugins.PluginScope
import fleet.frontend.clipboard
import fleet.frontend.ui.gotoPanel.GotoProviderFactory
import fleet.frontend.ui.gotoPanel.GotoProviderRegistration
import fleet.frontend.ui.gotoPanel.gotoPanelRequests
import fleet.frontend.ui.gotoPanel.performGotoPanelAction
import fleet.kernel.plugins.Contributions
import fleet.kernel.plugins.loadPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import noria.StateCell
import noria.UiNode
import noria.View
import noria.model.ActionContext
import noria.model.ActionRegistry
import java.awt.datatransfer.DataFlavor
import java.nio.file.Paths
import kotlin.system.exitProcess

/**
 * The shell's scope has a SupervisorJob, so one failing coroutine in it does not cancel the
 * others. That scope is not a child of runBlocking.
 */
fun main(args: Array<String>): Unit = runBlocking {
  val shell = Shell(CoroutineScope(SupervisorJob() + Dispatchers.Default))
  // without a folder the host shows its welcome screen
  args.firstOrNull()?.let { folder ->
    val workspace = Paths.get(folder).toAbsolutePath().normalize()
    // The workspace root exists before loadPlugin below, so the plugin finds it when it starts.
    Db.transact { it.new(SharedWorkspaceRootEntity) { b -> b[SharedWorkspaceRootEntity.fileAddressAttr] = FileAddress.local(workspace) } }
  }
  // the host keeps the settings set in its settings view across starts
  FrontendSettings.file = Paths.get(System.getProperty("user.home"), ".git-frontend-example.properties")
  // The command loop starts only after this line, so the pluginScope!! in run always finds it set.
  shell.pluginScope = loadPlugin(GitPlugin(), shell.scope)
  // readLine returns null at the end of input, which ends the loop just as "quit" does.
  for (line in generateSequence(::readLine)) {
    if (line.trim() == "quit") break
    // A bad command prints its message and the loop goes on. For example, "click x" fails in toInt
    // and "click" alone fails on words[1].
    runCatching { shell.run(line.trim()) }.onFailure { println("error: ${it.message ?: it}") }
  }
  // This ends the process even though the shell's scope still runs coroutines, which runBlocking
  // does not wait for.
  exitProcess(0)
}

/** The host's side of the example: what is shown, the numbered controls of the last `show`, the current context. */
class Shell(val scope: CoroutineScope) {
  /**
   * Holds the controls numbered by the last show. Control N is element N - 1.
   */
  private var controls: List<UiNode> = emptyList()
  private var context: ActionContext = ActionContext.EMPTY
  /**
   * The nanoTime of the last database change. settle() waits until it is a second old.
   */
  private var lastChange = System.nanoTime()
  private val welcome by lazy { welcomeScreenView() }
  private val files by lazy { fileTreeView() }
  private val settings by lazy { settingsView() }
  var pluginScope: PluginScope? = null
  /** The editors opened with `open`, each shown as its gutter, scrollbar and caret. */
  private val editors = ArrayList<Pair<String, View>>()
  /** The window header's widgets, each in a view of its own (popups they open show inside). */
  private val headers by lazy {
    Contributions.of<WindowHeaderWidget>("windowHeaderWidget").map { widget ->
      val cell = StateCell(false)
      View("window header") { widget.render(this, cell) }
    }
  }

  init {
    // database changes are not tracked by the views' cells: every change marks them for a new render
    Db.addListener {
      lastChange = System.nanoTime()
      View.invalidateAll()
    }
  }

  suspend fun run(line: String) {
    // A limit of 3 keeps the spaces in the TEXT of "type N TEXT".
    val words = line.split(" ", limit = 3)
    when (words[0]) {
      "" -> {}
      "actions" -> println(ActionRegistry.ids().sorted().joinToString("\n"))
      "action" -> println(if (ActionRegistry.perform(context, words[1])) "performed" else "not available here")
      "show" -> println(show())
      "click" -> control(words[1]).click()
      "type" -> control(words[1]).type(words.getOrElse(2) { "" })
      // the plugin finishes what it started first (e.g. discovering the repository, which blame needs); FILE is taken
      // relative to the workspace folder
      "open" -> println(settle().let { loadWorkingCopyEditor(FileAddress.local(SharedWorkspaceRootEntity.all().first().fileAddress.path.toNioPath().resolve(words[1]).normalize()))?.let { editor ->
        // the opened editor has the focus: actions run in it
        context = ActionContext.EMPTY.put(FleetDataKeys.lastEditorEntity, editor)
        // The view carries the editor's context, so its controls act in that editor.
        editors.add(words[1] to View("editor ${words[1]}", context) {
          // Set in main before any command runs.
          EditorGutter(editor, pluginScope!!)
          EditorScrollbar(editor)
          EditorCaret(editor)
        })
        // and what the editor started (e.g. reading the file at HEAD, which editor.save needs)
        settle()
        "opened ${words[1]}"
      } ?: "no such file" })
      // the host's goto command: the panel of the registered goto provider ID in the current context; no ID lists them
      "goto" -> words.getOrNull(1)?.let { performGotoPanelAction(listOf(GotoProviderFactory.ID(it)), pluginScope!!, context) }
                ?: println(Contributions.of<GotoProviderRegistration>("gotoProviderFactory").joinToString("\n") { it.id.id })
      else -> println("commands: actions, action ID, goto [ID], show, click N, type N TEXT, open FILE, quit")
    }
  }

  /**
   * N counts from 1, so "click 0" finds no control. A disabled control throws before the context
   * changes. Otherwise the context becomes the control's, so a later "action" runs where that
   * control is.
   */
  private fun control(number: String): UiNode =
    controls.getOrNull(number.toInt() - 1)?.also {
      check(it.enabled) { "control $number is disabled" }
      context = it.effectiveActionContext()
    }
    ?: error("no control $number; run show first")

  /** Waits until the plugin is quiet, then renders the tabs, dialogs, settings and notifications with every control numbered. */
  suspend fun show(): String {
    // a first render starts the views' effects (the log's first page, the diffs), which settle() then waits for
    (TabEntity.all().map { it.view.view } + DialogEntity.all().map { it.view }).forEach { it.renderIfDirty() }
    // Waits for the effects the first render started.
    settle()
    // read again after the wait, so what the plugin did meanwhile shows (e.g. a clone opened as the workspace, its dialog closed)
    val roots = { headers.map { "window header" to it } +
                  listOfNotNull(welcome.takeIf { SharedWorkspaceRootEntity.all().isEmpty() }).map { "welcome screen" to it } +
                  listOfNotNull(files.takeIf { SharedWorkspaceRootEntity.all().isNotEmpty() }).map { "file tree" to it } +
                  TabEntity.all().map { "tab ${it.view.title} (${it.position}${if (it.view.preview) ", preview" else ""})" to it.view.view } +
                  DialogEntity.all().map { "dialog" to it.view } +
                  editors.map { (file, view) -> "editor $file" to view } +
                  listOfNotNull(gotoPanelRequests.lastOrNull()?.takeIf { it.open.value }).map { "goto panel" to it.view } +
                  listOf("settings" to settings) }
    // a first render starts what the views load (e.g. the diff tab's patches); they show once loaded. A render that
    // starts more (e.g. the log's loader, whose keys the branches of a clone changed meanwhile) is waited for again,
    // at most 3 rounds
    val effects = { View.all().flatMap { it.coroutineScope.coroutineContext.job.children.toList() }.toSet() }
    // Round 1 always renders and waits. From round 2 on, the loop stops once the render started no
    // job that was not already running. That makes at most 3 rounds, with 300 ms each plus
    // settle().
    for (round in 1..3) {
      val running = effects()
      roots().forEach { it.second.renderIfDirty() }
      // The check runs after the render, so jobs started by this render are in effects() but not
      // in running.
      if (round > 1 && running.containsAll(effects())) break
      delay(300)
      settle()
    }
    // the goto panel's items are read at each render, not tracked by cells (e.g. the commits its provider loaded meanwhile)
    gotoPanelRequests.lastOrNull()?.view?.invalidate()
    val out = StringBuilder()
    val numbered = ArrayList<UiNode>()
    for ((title, view) in roots()) {
      // A root rendered without children is rendered in full once more.
      val root = view.renderIfDirty().let { if (it.children.isEmpty()) view.render() else it }
      out.append("== ").append(title).append('\n')
      // Nodes are compared by identity, so two equal but distinct nodes each get their own number.
      val rootControls = java.util.Collections.newSetFromMap(java.util.IdentityHashMap<UiNode, Boolean>()).apply { addAll(root.controls()) }
      root.walk({ node, depth ->
        out.append("  ".repeat(depth))
        // Numbers go on across all views in walk order, so they match the indices in controls.
        if (node in rootControls) {
          numbered.add(node)
          out.append("[").append(numbered.size).append("] ")
        }
        out.append(node).append('\n')
      })
    }
    // This is the same list object that the notification buttons below are added to, so those
    // buttons can also be clicked.
    controls = numbered
    clipboard.getContents(null)?.let { out.append("== clipboard\n  ").append(it.getTransferData(DataFlavor.stringFlavor)).append('\n') }
    out.append("== notifications\n")
    synchronized(notificationLog) { notificationLog.forEach { out.append("  ").append(it).append('\n') } }
    // the buttons of the notifications still shown (a confirmation asks through one)
    NotificationEntity.all().forEach { n ->
      val button = n.action ?: return@forEach
      // A notification button gets the next number after the views' controls.
      numbered.add(UiNode("button", button.text, onClick = { button.onClick() }))
      out.append("  [").append(numbered.size).append("] ").append(n.title).append(' ').append(button).append('\n')
    }
    return out.toString()
  }

  /** No database change for a second and no git command of the start running (at most 15 s): git commands and watchers have caught up. */
  private suspend fun settle() {
    // Times are in nanoseconds: 1_000_000_000 is 1 s and 15_000_000_000 is 15 s. The loop checks
    // every 100 ms while a change is under a second old or a descendant process's command ends in
    // "git".
    val start = System.nanoTime()
    while ((System.nanoTime() - lastChange < 1_000_000_000 || ProcessHandle.current().descendants().anyMatch { it.info().command().orElse("").endsWith("git") })
           && System.nanoTime() - start < 15_000_000_000) delay(100)
  }
}
