/*
 * Mutable ordered tree in which each node holds a value, a parent link and a lazily created child
 * list; the node also acts as a Collection of the values in its subtree. addChild and removeChild
 * keep the links consistent by setting and clearing the parent. The Collection methods search the
 * subtree with nodeOf and add new children directly under this node. Helpers provide traversals,
 * leaves, depth, path walking, deep cloning and box-drawing output, the latter backed by a
 * per-node prefix cache filled from the root.
 */
package org.welrano.common.struct;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.welrano.common.utils.Utils;

public class TreeNode<T> extends AbstractCollection<T> implements Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;

    private T value;
    private TreeNode<T> parent;
    private List<TreeNode<T>> children;
    /**
     * Box-drawing prefix cached by getStructurePrefix; it is transient, so it is rebuilt after
     * deserialization.
     */
    private transient String structurePrefix;

    public TreeNode()
    {
    }

    public TreeNode(T value)
    {
        this.value = value;
    }

    public T getValue()
    {
        return value;
    }

    public void setValue(T value)
    {
        this.value = value;
    }

    public TreeNode<T> getParent()
    {
        return parent;
    }

    public TreeNode<T> getRoot()
    {
        TreeNode<T> root = this;
        while (root.getParent() != null)
        {
            root = root.getParent();
        }
        return root;
    }

    protected void setParent(TreeNode<T> parent)
    {
        this.parent = parent;
    }

    /**
     * Allocates the list on first use, so callers always get a non-null list.
     */
    protected List<TreeNode<T>> children()
    {
        if (children == null)
        {
            children = new ArrayList<TreeNode<T>>();
        }
        return children;
    }

    /**
     * Clears the parent link only if the child was really in this list, so a node is never left
     * pointing to a parent that does not hold it. The child is looked up by identity, since an
     * equal sibling is another node.
     */
    public boolean removeChild(TreeNode<T> child)
    {
        boolean result = false;
        for (Iterator<TreeNode<T>> iter = children().iterator(); !result && iter.hasNext();)
        {
            result = iter.next() == child;
            if (result)
            {
                iter.remove();
            }
        }
        if (result)
        {
            child.setParent(null);
        }
        return result;
    }

    /**
     * Detaches this node, with its subtree, from its parent; a root returns false and is left
     * unchanged.
     */
    public boolean remove()
    {
        if (getParent() == null)
        {
            // remove is only allowed for nodes with parents
            return false;
        }
        return getParent().removeChild(this);
    }

    public void addChild(TreeNode<T> child)
    {
        addChild(this.children().size(), child);
    }

    /**
     * Rejects a node that already has a parent. An index outside 0..size makes ArrayList throw
     * before the parent is set, which leaves the child unattached.
     */
    public void addChild(int index, TreeNode<T> child)
    {
        if (child.getParent() != null)
        {
            throw new IllegalArgumentException(
                    "The given child already has a parent. Remove it from its current parent first.");
        }
        children().add(index, child);
        child.setParent(this);
    }

    /**
     * Looks the child up by identity, like removeChild.
     */
    public boolean containsChild(TreeNode<T> child)
    {
        for (TreeNode<T> node : children())
        {
            if (node == child)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Read-only live view of the child list; change it through addChild and removeChild.
     */
    public List<TreeNode<T>> getChildren()
    {
        return Collections.unmodifiableList(children());
    }

    /**
     * Snapshot of the direct children's values, in child order.
     */
    public List<T> getChildElements()
    {
        List<T> result = new ArrayList<T>(children().size());
        for (TreeNode<T> child : children())
        {
            result.add(child.getValue());
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Counts parent links up to the root: the root is 0 and its children are 1.
     */
    public int getDepth()
    {
        if (getParent() == null)
        {
            return 0;
        }
        else
        {
            return getParent().getDepth() + 1;
        }
    }

    /**
     * Depth-first search that checks this node first, then each child's subtree in order. Returns
     * the first node whose value matches by Utils.eq, or null.
     */
    public TreeNode<T> nodeOf(T value)
    {
        if (Utils.eq(getValue(), value))
        {
            return this;
        }
        for (TreeNode<T> child : children())
        {
            TreeNode<T> result = child.nodeOf(value);
            if (result != null)
            {
                return result;
            }
        }
        return null;
    }

    /**
     * A negative index steps to the parent and any other index steps to that child, so walk(0, 2)
     * gives the first child's third child. Stepping above the root yields null, and a further step
     * then throws NullPointerException; an index past the last child throws
     * IndexOutOfBoundsException.
     */
    public TreeNode<T> walk(int... indexes)
    {
        TreeNode<T> result = this;
        for (int index : indexes)
        {
            if (index < 0)
            {
                result = result.getParent();
            }
            else
            {
                result = result.getChildren().get(index);
            }
        }
        return result;
    }

    /**
     * Because there is no iterator, inherited methods that iterate this collection, such as
     * toArray and clear, throw as well.
     */
    @Override
    public Iterator<T> iterator()
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * For root A with children B and C, where B has a child D, the result is A, B, D, C.
     */
    public List<T> preOrderTraversal()
    {
        List<T> result = new ArrayList<T>();
        preOrderTraversal(result);
        return result;
    }

    private void preOrderTraversal(List<T> result)
    {
        result.add(getValue());
        for (TreeNode<T> child : children())
        {
            child.preOrderTraversal(result);
        }
    }

    /**
     * The same tree in post order gives D, B, C, A.
     */
    public List<T> postOrderTraversal()
    {
        List<T> result = new ArrayList<T>();
        postOrderTraversal(result);
        return result;
    }

    private void postOrderTraversal(List<T> result)
    {
        for (TreeNode<T> child : children())
        {
            child.postOrderTraversal(result);
        }
        result.add(getValue());
    }

    /**
     * Reads the field directly, so the check allocates no list.
     */
    public boolean isLeaf()
    {
        if (children == null || children.isEmpty())
        {
            return true;
        }
        return false;
    }

    /**
     * A childless node counts as its own leaf, so a lone root gives a one-element list.
     */
    public List<TreeNode<T>> getLeaves()
    {
        List<TreeNode<T>> result = new ArrayList<TreeNode<T>>();
        fillLeaves(result);
        return result;
    }

    private void fillLeaves(List<TreeNode<T>> result)
    {
        if (!children().isEmpty())
        {
            for (TreeNode<T> child : children())
            {
                child.fillLeaves(result);
            }
        }
        else
        {
            result.add(this);
        }
    }

    /**
     * Values come out in the iteration order of the given collection.
     */
    public static <T> List<T> unwrap(Collection<TreeNode<T>> nodes)
    {
        List<T> result = new ArrayList<T>(nodes.size());
        for (TreeNode<T> node : nodes)
        {
            result.add(node.getValue());
        }
        return result;
    }

    // methods, making this class behave more like Collection

    @Override
    public boolean contains(Object o)
    {
        // The cast is unchecked, so any object is compared by value across the whole subtree
        // through nodeOf.
        TreeNode<T> node = nodeOf((T) o);
        if (node != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Counts this node plus all its descendants, so the result is never 0 and the inherited
     * isEmpty is always false.
     */
    @Override
    public int size()
    {
        int result = 1;
        for (TreeNode<T> child : children())
        {
            result += child.size();
        }
        return result;
    }

    /**
     * Wraps the value in a new child appended directly under this node, never deeper; the result
     * is always true.
     */
    @Override
    public boolean add(T e)
    {
        TreeNode<T> node = new TreeNode<T>(e);
        addChild(node);
        return true;
    }

    /**
     * Detaches the first node, in nodeOf's order, whose value is equal, together with its subtree.
     * If that match is this node itself, it is detached from its own parent, and without a parent
     * the result is false even when a deeper node holds an equal value.
     */
    @Override
    public boolean remove(Object o)
    {
        TreeNode<T> node = nodeOf((T) o);
        if (node != null)
        {
            return node.remove();
        }
        return false;
    }

    // tooling methods

    public String getStructurePrefix()
    {
        // The first request fills prefixes for the whole tree from the root, so every node's cache
        // is set. addChild and removeChild leave cached prefixes unchanged.
        if (structurePrefix == null)
        {
            getRoot().fillStructurePrefixes("", 0, true);
        }
        assert (structurePrefix != null);
        return structurePrefix;
    }

    /**
     * The root gets an empty prefix. A child gets └ when it is the last child and ├ otherwise, and
     * passes a space or │ down so deeper lines continue the branch. For root R with children A and
     * B, where A has a child C: R is "", A is "├", C is "│└" and B is "└".
     */
    private void fillStructurePrefixes(String prefix, int indent, boolean isLast)
    {
        StringBuilder curPrefix = new StringBuilder();
        curPrefix.append(prefix);
        String nextPrefix = prefix;
        if (indent > 0)
        {
            if (isLast)
            {
                curPrefix.append("\u2514");
                nextPrefix += " ";

            }
            else
            {
                curPrefix.append("\u251c");
                nextPrefix += "\u2502";
            }
        }
        structurePrefix = curPrefix.toString();
        int lastIndex = children().size() - 1;
        for (int i = 0; i <= lastIndex; i++)
        {
            TreeNode<T> child = children().get(i);
            child.fillStructurePrefixes(nextPrefix, indent + 1, i == lastIndex);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append(Utils.NEW_LINE);
        toString(result, "", 0, true);
        return result.toString();
    }

    /**
     * Same layout with two-character connectors, and the output starts with a newline. For root R
     * with children A and B, where A has a child C, the lines are R, ├─A, │ └─C and └─B.
     */
    private void toString(StringBuilder result, String prefix, int indent, boolean isLast)
    {
        result.append(prefix);
        String nextPrefix = prefix;
        if (indent > 0)
        {
            if (isLast)
            {
                result.append("\u2514\u2500");
                nextPrefix += "  ";

            }
            else
            {
                result.append("\u251c\u2500");
                nextPrefix += "\u2502 ";
            }
        }
        result.append(getValue());
        result.append(Utils.NEW_LINE);
        int lastIndex = children().size() - 1;
        for (int i = 0; i <= lastIndex; i++)
        {
            TreeNode<T> child = children().get(i);
            child.toString(result, nextPrefix, indent + 1, i == lastIndex);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public TreeNode<T> clone()
    {
        try
        {
            // super.clone copies value and parent; the cloned top node is in no children list, so
            // its parent link is cleared.
            TreeNode<T> result = (TreeNode<T>) super.clone();
            result.parent = null;
            // A fresh list is needed because super.clone shares the original's list; adding the
            // clones to that list would change the source tree. Values are shared, not copied.
            result.children = new ArrayList<TreeNode<T>>(children().size());
            for (TreeNode<T> child : this.children())
            {
                TreeNode<T> childClone = child.clone();
                childClone.setParent(result);
                result.children().add(childClone);
            }
            return result;
        }
        catch (CloneNotSupportedException ex)
        {
            // can't happen
            throw new InternalError();
        }
    }

    /**
     * Compares values with Utils.eq and compares child lists element by element, recursing through
     * this method. Parents are ignored, so a subtree equals its clone, and children() makes a
     * missing list equal to an empty one.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof TreeNode<?>)
        {
            TreeNode<?> other = (TreeNode<?>) obj;
            if (Utils.eq(getValue(), other.getValue()) && children().equals(other.children()))
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Compares values only: children and parents are ignored, and null gives false.
     */
    public boolean nodeEquals(TreeNode<T> other)
    {
        if (other == null)
        {
            return false;
        }
        return Utils.eq(getValue(), other.getValue());
    }

    /**
     * Built from the same value and child list that equals uses, so equal trees get equal hashes.
     */
    @Override
    public int hashCode()
    {
        // not as nice as the list's version... but it'll do
        return Utils.hashCode(getValue()) ^ children().hashCode();
    }

    /**
     * Demo that builds a 20-node tree of values 0 to 99 and prints it, then draws five nodes to
     * remove. The printed seed feeds the Random that drives every later choice, so it identifies
     * the run.
     */
    public static void main(String[] args)
    {
        List<TreeNode<Integer>> nodeList = new ArrayList<TreeNode<Integer>>();
        Random rnd = new Random();
        int seed = rnd.nextInt();
        System.out.println("seed: " + seed);
        rnd = new Random(seed);
        TreeNode<Integer> root = null;
        for (int i = 0; i < 20; i++)
        {
            Integer value = rnd.nextInt(100);
            TreeNode<Integer> node = new TreeNode<Integer>(value);
            // dont want to add root as child
            if (!nodeList.isEmpty())
            {
                // Only earlier nodes are candidates, so no cycle forms and the first node stays
                // the root.
                TreeNode<Integer> parent = nodeList.get(rnd.nextInt(nodeList.size()));
                parent.addChild(node);
            }
            else
            {
                root = node;
            }
            nodeList.add(node);
        }
        System.out.println(root);

        List<TreeNode<Integer>> removedList = new ArrayList<TreeNode<Integer>>();
        for (int i = 0; i < 5; i++)
        {
            int index = rnd.nextInt(nodeList.size());
            TreeNode<Integer> victim = nodeList.get(index);
            System.out.println("Removing: " + victim.getValue() + " = " + victim);
            // By index: remove(Object) would take the first equal node, not the drawn one.
            nodeList.remove(index);
            removedList.add(victim);
            // neither the root can be removed nor nodes without parent
            if (victim.getParent() != null)
            {
                // A victim inside a subtree removed earlier still has its parent there, so it is
                // detached from that subtree and the root's printout does not change.
                victim.remove();
            }
            else
            {
                System.out.println("Not removed - root");
            }
        }
        System.out.println("Result: " + root);
        System.out.println("Removed nodes: " + removedList);
    }
}
