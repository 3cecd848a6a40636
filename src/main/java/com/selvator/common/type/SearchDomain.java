/*
 * Holds a search request's paging parameters and derives SQL-style limit and offset and one-based
 * row ranges from them. Unset values fall back to page 1 and size 10. calcPageCount and
 * calcStartNo take the total row count and store totalPage and startNo, so those getters return
 * null until the matching calc method has run.
 */
package com.selvator.common.type;

public class SearchDomain extends Domain {
    private static final long serialVersionUID = -2216363989068258320L;

    private int DEFAULT_PAGE_SIZE = 10;
    private int DEFAULT_BLOCK_SIZE = 10;

    protected Integer page;
    protected Integer pageSize;
    protected Integer blockSize;
    protected Integer startNo;
    protected Integer totalPage;

    public Integer getPage() {
        return page == null ? 1 : page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getPageSize() {
        return pageSize == null ? DEFAULT_PAGE_SIZE : pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Integer getBlockSize() {
        return blockSize == null ? DEFAULT_BLOCK_SIZE : blockSize;
    }

    public void setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
    }

    public Integer getLimit() {
        return getPageSize();
    }

    public Integer getOffset() {
        // Offset is zero-based: page 3 at size 10 gives (3-1)*10 = 20.
        return (getPage() - 1) * getPageSize();
    }

    public Integer getStart() {
        // Start and end are inclusive one-based row numbers, so page 3 at size 10 spans 21 to 30.
        return getOffset() + 1;
    }

    public Integer getEnd() {
        return getPageSize() * getPage();
    }

    public Integer calcPageCount(Integer totalCount) {
        // Integer division rounds the page count up: 25 rows at size 10 gives (24/10)+1 = 3. Zero
        // rows give (-1/10)+1 = 1, because Java truncates toward zero.
        totalPage = ((totalCount - 1) / getPageSize()) + 1;

        return totalPage;
    }

    public Integer getStartNo() {
        return startNo;
    }

    public void calcStartNo(Integer totalCount) {
        // Descending number of the page's first row: 25 rows, page 2, size 10 gives 25-10 = 15.
        startNo = totalCount - (getPageSize() * (getPage() - 1));
    }

    public Integer getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(Integer totalPage) {
        this.totalPage = totalPage;
    }
}
