// Stand-in for the host's com.jetbrains.rhizomedb.impl package: the provider through which plugins
// list their entity types, and the registry of the types they list.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.EntityType

interface EntityTypeProvider {
  fun getEntityTypes(): List<EntityType<*>>
}

/**
 * The entity types that loaded plugins list through their providers, found as the host finds them:
 * the classes named in the plugin's `META-INF/services/com.jetbrains.rhizomedb.impl.EntityTypeProvider`.
 */
object EntityTypeProviders {
  val registered: MutableSet<EntityType<*>> = java.util.concurrent.ConcurrentHashMap.newKeySet()

  fun load(loader: ClassLoader) {
    val names = loader.getResources("META-INF/services/" + EntityTypeProvider::class.java.name).toList()
      .flatMap { url -> url.readText().lines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() } }
    for (name in names) {
      val type = Class.forName(name, true, loader)
      // a Kotlin object is its INSTANCE; a class is made with its constructor
      val provider = runCatching { type.getField("INSTANCE").get(null) }.getOrNull() ?: type.getDeclaredConstructor().newInstance()
      registered.addAll((provider as EntityTypeProvider).getEntityTypes())
    }
  }
}
