/* Editor stand-in: a node of a document tree. */
package ro.sync.ecss.extensions.api.node;

/**
 * A node of an edited document. Instances are stable: one object per node.
 */
public interface AuthorNode {
}
