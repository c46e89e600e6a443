// Stand-in for the host's reactive entity database: one in-memory store of live entities. Not the
// host's code; it keeps just what the plug-in reads and writes.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Entity
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.reflect.KClass

/**
 * The live entities, the values of generated entities by attribute id, and what runs for each
 * entity. [version] moves on after each change, which is how every reader knows to look again.
 */
object Db {
  internal val entities = LinkedHashSet<Entity>()
  internal val values = HashMap<Pair<Int, Long>, Any?>()
  internal val attributes = HashMap<Any, Long>()
  internal val cascadeAttributes = HashSet<Long>()
  internal val factories = HashMap<KClass<*>, EntityFactory>()
  internal val disposeActions = HashMap<Entity, MutableList<() -> Unit>>()
  internal val jobs = HashMap<Entity, MutableList<Job>>()
  internal var nextEid = 1
  val version = MutableStateFlow(0L)

  /** Forgets every entity: the host starts each run with an empty database. */
  fun reset() = synchronized(this) {
    entities.clear(); values.clear(); disposeActions.clear(); jobs.clear()
    version.value = 0L
  }

  fun snapshot(): List<Entity> = synchronized(this) { entities.toList() }

  fun contains(entity: Entity): Boolean = synchronized(this) { entity in entities }

  /** Ties [job] to each of [owners]: deleting one of them cancels it. */
  fun bind(job: Job, owners: Collection<Entity>) = synchronized(this) {
    for (owner in owners) {
      if (owner !in entities) job.cancel() else jobs.getOrPut(owner) { mutableListOf() }.add(job)
    }
    job.invokeOnCompletion { synchronized(this) { owners.forEach { jobs[it]?.remove(job) } } }
  }

  /**
   * Removes [entity] and, over and over, every entity that one of the removed ones owns; returns
   * the dispose actions to run once the change is over.
   */
  internal fun remove(entity: Entity): List<() -> Unit> = synchronized(this) {
    if (entity !in entities) return emptyList()
    val removed = linkedSetOf(entity)
    do {
      val owned = entities.filter { it !in removed && it.owners().any { owner -> owner in removed } }
      removed.addAll(owned)
    } while (owned.isNotEmpty())
    entities.removeAll(removed)
    removed.forEach { e -> jobs.remove(e)?.toList()?.forEach { it.cancel() } }
    removed.flatMap { disposeActions.remove(it).orEmpty() }
  }
}
