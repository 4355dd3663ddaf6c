// Stand-in for the host's fleet.frontend.core package: the storage key of the frontend database, under
// which durable entities are persisted.
package fleet.frontend.core

/** Value of `Durable.storageKeyAttr` for entities persisted in the frontend database. */
val frontendDbStorageKey: String = "frontend"
