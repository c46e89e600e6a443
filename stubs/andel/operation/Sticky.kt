// Stand-in for the host's text operations (andel.operation): which side of an insertion at its
// offset an anchor keeps to.
package andel.operation

enum class Sticky { LEFT, RIGHT }
