/*
 * Abstract base for page navigation. The constructors store the URL, total row count, page size,
 * block size (how many page links form a group) and current page, then call calculate().
 * calculate() derives page and block counts, the first page of the current block, and flags for
 * which first, last, previous, next and block links apply. Subclasses render the links in toString
 * and build each target with getReturnURL. Omitted sizes default to 10 and the omitted page to 1.
 */
package com.selvator.common.utils;

public abstract class Paging {

    /**
     * getReturnURL rewrites this field, so later calls start from the URL with any page parameter
     * already removed.
     */
    protected String url;

    protected int totalCount;
    protected int pageSize;
    protected int blockSize;
    protected int currentPage;

    protected boolean needHeadPageAction;
    protected boolean needEndPageAction;
    protected boolean needPrevBlockAction;
    protected boolean needPrevPageAction;
    protected boolean needNextPageAction;
    protected boolean needNextBlockAction;

    protected int currentBlock;
    protected int totalPages;
    protected int totalBlocks;
    protected int startPage;

    public Paging(String url, int totalCount) {
        this.url = url;
        this.totalCount = totalCount;

        pageSize = 10;
        blockSize = 10;

        currentPage = 1;

        calculate();
    }

    public Paging(String url, int totalCount, int currentPage) {
        this.url = url;
        this.totalCount = totalCount;
        pageSize = 10;
        blockSize = 10;
        this.currentPage = currentPage;

        calculate();
    }

    public Paging(String url, int totalCount, int currentPage, int pageSize, int blockSize) {
        this.url = url;
        this.totalCount = totalCount;
        this.pageSize = pageSize;
        this.blockSize = blockSize;
        this.currentPage = currentPage;

        calculate();
    }

    private void calculate() {
        // Rounds up, and a zero count still yields one page: (-1/10)+1 = 1.
        totalPages = ((totalCount - 1) / pageSize) + 1;
        totalBlocks = ((totalPages - 1) / blockSize) + 1;
        // Page 23 with block size 10 falls in block (22/10)+1 = 3, which makes startPage (2*10)+1
        // = 21.
        currentBlock = ((currentPage - 1) / blockSize) + 1;

        // The first and last flags use the same tests as the previous and next page flags.
        needHeadPageAction = currentPage > 1 ? true : false;
        needEndPageAction = currentPage < totalPages ? true : false;

        needPrevBlockAction = currentBlock > 1 ? true : false;
        needNextBlockAction = currentBlock < totalBlocks ? true : false;

        needPrevPageAction = currentPage > 1 ? true : false;
        needNextPageAction = currentPage < totalPages ? true : false;

        startPage = ((currentBlock - 1) * blockSize) + 1;
    }

    protected String getReturnURL(int page) {
        // A javascript target is treated as a template, and its "[page]" marker receives the page
        // number.
        if (url.indexOf("javascript") > -1) {
            return Utils.replace(url, "[page]", String.valueOf(page));
        }

        // Cuts the existing "page=" pair up to the next "&" or the end, then removes the doubled
        // separators the cut leaves. For example, "/list?page=2&q=a" becomes "/list?q=a" and then
        // "/list?q=a&page=5".
        int start = url.indexOf("page=");
        if (start > -1) {
            String sBlock = null;
            int end = url.indexOf("&", start);
            if (end > -1) {
                sBlock = url.substring(start, end);
            } else {
                sBlock = url.substring(start);
            }

            url = Utils.replace(url, sBlock, "");
            url = Utils.replace(url, "&&", "&");
            url = Utils.replace(url, "?&", "?");

        }

        if (url.indexOf("?") > -1) {
            url += "&page=" + page;
            url = Utils.replace(url, "&&", "&");
            url = Utils.replace(url, "?&", "?");
            return url;
        }

        // A URL with no query string gains one.
        return (url + "?page=" + page);
    }

    @Override
    public abstract String toString();
}
