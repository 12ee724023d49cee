/*
 * Shows the visible part of a TreeNode tree as a flat list, with one row per visible node below
 * the root. Row positions map to nodes through tree.getNodeAt and getDepthAt, and the row count
 * comes from tree.visibleCount. After a node is expanded or collapsed, the adapter must be
 * notified for the rows to match. Folder rows (TYPE_NODE) show an open or closed icon and, when
 * showCount is set, a count of selected leaves over all leaves; other rows show the node's own
 * icon.
 */
package app.filelist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SizeUtils;

import com.lanmetro.longdi.R;

public class TreeAdapter extends RecyclerView.Adapter {
    public static class TreeViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public LinearLayout spaceLayout;
        public ImageView treeIcon;
        public ImageView headIcon;
        public TextView titleView;

        public TreeViewHolder(View view) {
            super(view);
            this.root = view;
            this.spaceLayout = view.findViewById(R.id.lay_space);
            this.treeIcon = view.findViewById(R.id.img_tree);
            this.headIcon = view.findViewById(R.id.img_head);
            this.titleView = view.findViewById(R.id.txt_title);
        }
    }

    public interface NodeClickListener {
        /**
         * Receives a flattened row index and the node found at it.
         */
        void onNodeClick(int index, TreeNode node);
    }

    // fields
    public TreeNode tree;
    public NodeClickListener listener;
    /**
     * Defaults to false. When it is set, a folder titled Team with 2 of 5 leaves selected reads
     * "Team( 2 / 5 )".
     */
    public boolean showCount;

    public TreeAdapter(TreeNode root, NodeClickListener listener) {
        this.tree = root;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_mytree, parent, false);
        return new TreeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TreeViewHolder vh = (TreeViewHolder)holder;
        // The tag marks a holder that is already wired, so the listener is created only once per
        // holder.
        if (vh.root.getTag() == null) {
            vh.root.setTag(vh);
            vh.root.setOnClickListener(new RowClickListener(this, vh));
        }
        // Node and depth are found by walking the tree from the root for this position, so binding
        // cost grows with the number of nodes before the row.
        TreeNode node = this.tree.getNodeAt(position);
        String title;
        int depth = this.tree.getDepthAt(position);
        // indent the row by its depth in the tree
        if(vh.spaceLayout != null){
            ViewGroup.LayoutParams layoutParams = vh.spaceLayout.getLayoutParams();
            // Depth 1 gives 5dp and depth 3 gives 5 + 2 * 15 = 35dp, converted to pixels.
            layoutParams.width = SizeUtils.dp2px(5 + (depth - 1) * 15);
            vh.spaceLayout.setLayoutParams(layoutParams);
        }
        // Each branch sets the visibility of both icons, so a recycled row never shows the icon
        // left from its previous node.
        if (node.type == TreeNode.TYPE_NODE) {
            vh.treeIcon.setImageResource(node.expanded ? R.mipmap.ic_tree_open : R.mipmap.ic_tree_close);
            vh.treeIcon.setVisibility(View.VISIBLE);
            vh.headIcon.setVisibility(View.GONE);
            if (this.showCount){
                // countSelected and countAll each walk the whole subtree under this folder on
                // every bind.
                title = node.title + "( " + node.countSelected() + " / " + node.countAll() + " )";
            } else {
                title = node.title;
            }
        } else {
            vh.treeIcon.setVisibility(View.GONE);
            vh.headIcon.setImageResource(node.iconRes);
            vh.headIcon.setVisibility(View.VISIBLE);
            title = node.title;
        }
        vh.titleView.setText(title);
    }

    @Override
    public int getItemCount() {
        // Counts only the rows under expanded folders, so collapsing a folder shrinks the list.
        return this.tree.visibleCount();
    }

}
