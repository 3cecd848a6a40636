/*
 * Checks Paging's page and block arithmetic and its link building, through Links, a minimal
 * subclass.
 */
package com.selvator.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PagingTest {
    /** A caller's own renderer, as callers subclass Paging. */
    static class Links extends Paging {
        /**
         * Uses Paging's defaults for current page, page size and block size; the tests below show
         * page 1 and 10 pages for 95 rows.
         */
        Links(String url, int totalCount) {
            super(url, totalCount);
        }

        Links(String url, int totalCount, int currentPage, int pageSize, int blockSize) {
            super(url, totalCount, currentPage, pageSize, blockSize);
        }

        @Override
        public String toString() {
            // Renders only the link to the current page.
            return getReturnURL(currentPage);
        }
    }

    @Test
    void pagesAndBlocksInTheMiddle() {
        // 95 rows at 5 per page give 19 pages, and 10 pages per block make 2 blocks; page 12 falls
        // in block 2, which starts at page 11.
        Links paging = new Links("/list", 95, 12, 5, 10);
        assertEquals(19, paging.totalPages);
        assertEquals(2, paging.totalBlocks);
        assertEquals(2, paging.currentBlock);
        assertEquals(11, paging.startPage);
        assertTrue(paging.needHeadPageAction && paging.needPrevBlockAction && paging.needPrevPageAction);
        assertTrue(paging.needNextPageAction && paging.needEndPageAction);
        // Block 2 is the last one, so there is no next block, although pages 13 to 19 still
        // follow.
        assertFalse(paging.needNextBlockAction);
    }

    @Test
    void firstPage() {
        Links paging = new Links("/list", 95);
        assertEquals(10, paging.totalPages);
        assertEquals(1, paging.totalBlocks);
        assertEquals(1, paging.startPage);
        // Page 1 has nothing before it, and with a single block there is no next block either.
        assertFalse(paging.needHeadPageAction || paging.needPrevBlockAction || paging.needPrevPageAction || paging.needNextBlockAction);
        assertTrue(paging.needNextPageAction && paging.needEndPageAction);
    }

    @Test
    void returnUrlSetsThePageParameter() {
        assertEquals("/list?page=2", new Links("/list", 95).getReturnURL(2));
        // An existing page parameter is dropped, and the new one is appended after the remaining
        // parameters.
        assertEquals("/list?q=a&page=5", new Links("/list?page=3&q=a", 95).getReturnURL(5));
        // A URL containing the [page] marker gets the number put in its place instead of a
        // parameter.
        assertEquals("javascript:goPage(7)", new Links("javascript:goPage([page])", 95).getReturnURL(7));

        Links paging = new Links("/list?q=a", 95);
        // Each call builds from the original URL, so repeated calls on one instance do not pile up
        // page parameters.
        assertEquals("/list?q=a&page=1", paging.getReturnURL(1));
        assertEquals("/list?q=a&page=2", paging.getReturnURL(2));
    }
}
