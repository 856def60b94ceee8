package com.l4digital.fastscroll;

/**
 * Stand-in for the unserved fast scroller: only the section naming its adapters implement.
 */
public class FastScroller {

    public interface SectionIndexer {
        String getSectionText(int position);
    }
}
