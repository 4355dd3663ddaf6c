package fleet.git.frontend

import fleet.frontend.navigation.ViewTypeId

/** The view type of the Git changes tab ("Git Commit & Sync"); its location names the repository. */
val gitChangesTabViewTypeId: ViewTypeId<GitChangesTabLocation> = ViewTypeId("git.changes")
