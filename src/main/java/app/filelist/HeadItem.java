/*
 * Holds an id and the drawable resource that HeadAdapter shows for it.
 */
package app.filelist;

public class HeadItem {
    public int id;
    public int imageRes;
}
