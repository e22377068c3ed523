/*
 * Holds one category row (id, parent, title, comment) plus a list of child categories that
 * ResourceCategoryManager.getCategoryTree fills; the category neither loads nor checks them.
 */
package seltevo.billing.server.admin.resource.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of resources of a module; parentId 0 is the top level, T the type of the subcategories.
 */
public class ResourceCategory<T> {
    private int id;
    /**
     * Title and comment start empty rather than null, so a new category inserts empty strings
     * unless they are set.
     */
    private String title = "";
    private String comment = "";
    private int parentId;
    /**
     * Created once and returned by the getter, which is how the tree builder appends children;
     * there is no setter.
     */
    private List<T> subCategories = new ArrayList<T>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public List<T> getSubCategories() {
        return subCategories;
    }
}
