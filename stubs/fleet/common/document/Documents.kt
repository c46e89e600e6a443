// Stand-in for the host's documents (fleet.common.document): text, files, and anchors that move
// with edits. Not the host's code.
package fleet.common.document

import andel.operation.Sticky
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.SimpleEntity
import com.jetbrains.rhizomedb.byEntityType

/** A text and its lines; a line ends after its '\n'. */
class Text(private val chars: String) {
  fun charSequence(): CharSequence = chars
  fun lines() = Lines(listOf(0) + chars.indices.filter { chars[it] == '\n' }.map { it + 1 })
}

class Lines(private val starts: List<Int>) {
  val size: Int get() = starts.size
  fun lineStartOffset(line: Int): Long = starts[line].toLong()
  fun offsetToLineNumber(offset: Long): Int = starts.indexOfLast { it <= offset }
}

class DocumentEntity : SimpleEntity() {
  var text: Text = Text("")
}

class DocumentFileEntity : SimpleEntity() {
  lateinit var fileAddress: String
  var document: DocumentEntity? = null
}

/** Keeps [document] open while its holder lives. */
class DocumentRetainer(changeScope: ChangeScope, val document: DocumentEntity)

class SharedAnchorEntity : SimpleEntity() {
  lateinit var document: DocumentEntity
  var position: Long = 0
  var sticky: Sticky = Sticky.LEFT

  override fun owners() = listOf(document)
}

val SharedAnchorEntity.offset: Long get() = position

fun ChangeScope.createSharedAnchor(document: DocumentEntity, offset: Long, sticky: Sticky): SharedAnchorEntity =
  new(SharedAnchorEntity::class) {
    this.document = document
    this.position = offset
    this.sticky = sticky
  }

/**
 * Replaces [length] characters at [offset] with [insert]. Anchors after the edit move by its size,
 * anchors inside the replaced text go to its start, and an anchor exactly at [offset] stays before
 * the inserted text when it sticks LEFT.
 */
fun ChangeScope.edit(document: DocumentEntity, offset: Long, length: Int, insert: String) {
  val old = document.text.charSequence().toString()
  document.text = Text(old.substring(0, offset.toInt()) + insert + old.substring(offset.toInt() + length))
  for (anchor in byEntityType(SharedAnchorEntity::class).filter { it.document == document }) {
    anchor.position = when {
      anchor.position > offset + length -> anchor.position + insert.length - length
      anchor.position > offset -> offset
      anchor.position == offset && anchor.sticky == Sticky.RIGHT -> offset + insert.length
      else -> anchor.position
    }
  }
}
