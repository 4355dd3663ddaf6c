package fleet.git.frontend

import fleet.frontend.run.api.terminal.RunTerminalPreprocessor

/**
 * The git plugin's preprocessor of command lines run in the terminal. It leaves a command line as
 * it is (the interface's default); nothing in the plugin asks for more.
 */
class GitTerminalPreprocessor : RunTerminalPreprocessor
