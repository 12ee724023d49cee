/*
 * Holds a tree in which nodes of TYPE_NODE are folders with children and nodes of any other type
 * are leaves. Only expanded folders show their children. visibleCount, getNodeAt and getDepthAt
 * share one flat order: a child, then the visible rows under it, then its next sibling. Each index
 * lookup walks the children from the first one and recurses into the child whose range holds the
 * index. countAll and countSelected ignore expansion and count leaves across the whole subtree.
 */
package app.filelist;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    /**
     * Any type other than 1 is treated as a leaf.
     */
    public static final int TYPE_NODE = 1;

    public TreeNode(int type) {
        this.type = type;
        // Every node gets a children list, but childCount and visibleCount report 0 for a leaf
        // whatever the list holds.
        this.children = new ArrayList<TreeNode>();
    }

    /**
     * The new child is appended, so it comes after its existing siblings in the flat order; it is
     * returned so the caller can fill its fields.
     */
    public TreeNode addChild(int type) {
        TreeNode child = new TreeNode(type);
        child.selected = false;
        children.add(child);
        return child;
    }

    // returns the node at the given index in the flattened list of visible nodes
    public TreeNode getNodeAt(int index) {
        int visible = this.visibleCount();
        if (visible <= index) {
            return null;
        }
        int pos = 0;
        TreeNode result = null;
        // Example: children A (an expanded folder with two leaves) and B. Index 0 gives A at pos
        // 1. Index 1 sees count 2 and 1 + 2 >= 2, so it recurses with 1 - 1 = 0 and returns A's
        // first leaf. Index 3 moves pos to 3 past A and then returns B at pos 4.
        for(TreeNode child : this.children) {
            pos++;
            if (pos == index + 1) {
                result = child;
                break;
            }
            int count = child.visibleCount();
            if (count <= 0) {
                continue;
            }
            // pos counts the rows used so far, including this child, so index - pos is the offset
            // within the child's own visible rows.
            if (pos + count >= index + 1) {
                result = child.getNodeAt(index - pos);
                break;
            }
            pos += count;
        }
        return result;
    }

    // returns the depth (1 for direct children) of the visible node at the given index
    public int getDepthAt(int index) {
        int visible = this.visibleCount();
        if (visible <= index) {
            return 0;
        }
        int pos = 0;
        int result = 0;
        for(TreeNode child : this.children) {
            pos++;
            if (pos == index + 1) {
                result = 1;
                break;
            }
            int count = child.visibleCount();
            if (count <= 0) {
                continue;
            }
            if (pos + count >= index + 1) {
                // Each level of recursion adds one, so a row under a direct child's folder gets
                // depth 2.
                result = 1 + child.getDepthAt(index - pos);
                break;
            }
            pos += count;
        }
        return result;
    }

    public int countAll() {
        // A leaf or empty folder returns 0. A folder child adds its own leaf count rather than 1
        // for itself.
        if (this.childCount() < 1) {
            return 0;
        }
        int count = 0;
        for(TreeNode node : this.children) {
            if (node.type == TYPE_NODE) {
                count += node.countAll();
            } else {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Only leaves are counted; the selected flag on a folder is not read here.
     */
    public int countSelected() {
        if (this.childCount() < 1) {
            return 0;
        }
        int count = 0;
        for(TreeNode node : this.children) {
            if (node.type == TYPE_NODE) {
                count += node.countSelected();
            } else {
                if (node.selected) {
                    count += 1;
                }
            }
        }
        return count;
    }

    /**
     * Leaves and collapsed folders return 0. Otherwise the result is all direct children plus the
     * visible rows of expanded folder children; an expanded root with A (expanded, two leaves) and
     * B gives 2 + 2 = 4.
     */
    public int visibleCount() {
        if (this.type != TYPE_NODE) {
            return 0;
        }
        if (!expanded) {
            return 0;
        }
        int count = this.childCount();
        for(TreeNode node : this.children) {
            if (node.type != TYPE_NODE) {
                continue;
            }
            count += node.visibleCount();
        }
        return count;
    }

    /**
     * Returns false and changes nothing for a leaf. A true result means the visible count has
     * changed, so any adapter showing the tree needs refreshing.
     */
    public boolean toggleExpanded() {
        if (this.type != TYPE_NODE) {
            return false;
        }
        this.expanded = !this.expanded;
        return true;
    }

    public int childCount() {
        if (this.type != TYPE_NODE) {
            return 0;
        }
        return this.children.size();
    }

    public String title;
    public String subtitle;
    public int type;
    /**
     * Starts collapsed, so a new folder shows no children until it is toggled.
     */
    public boolean expanded = false;
    public List<TreeNode> children;
    public int iconRes;
    public int level;
    /**
     * Read only on leaves, by countSelected.
     */
    public boolean selected;
}
