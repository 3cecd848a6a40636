/*
 * Pins SearchDomain's paging arithmetic and its defaults.
 */
package com.selvator.common.type;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SearchDomainTest {
    @Test
    void defaults() {
        SearchDomain search = new SearchDomain();
        assertEquals(1, search.getPage());
        assertEquals(10, search.getLimit());
        assertEquals(0, search.getOffset());
    }

    @Test
    void pagingValuesForPageThreeOfTwenty() {
        SearchDomain search = new SearchDomain();
        search.setPage(3);
        search.setPageSize(20);
        assertEquals(20, search.getLimit());
        // offset is (page - 1) × pageSize = 2 × 20 = 40; start is offset + 1 = 41, and end is page
        // × pageSize = 60.
        assertEquals(40, search.getOffset());
        assertEquals(41, search.getStart());
        assertEquals(60, search.getEnd());
        // calcPageCount rounds up and never goes below 1: 0 rows give 1 page, and 21 rows at 20
        // per page give 2.
        assertEquals(1, search.calcPageCount(0));
        assertEquals(1, search.calcPageCount(20));
        assertEquals(2, search.calcPageCount(21));
        // The last calcPageCount call also stored its result as totalPage.
        assertEquals(2, search.getTotalPage());
        search.calcStartNo(45);
        // startNo counts rows downward from the total: 45 - 40 = 5.
        assertEquals(5, search.getStartNo());
    }
}
