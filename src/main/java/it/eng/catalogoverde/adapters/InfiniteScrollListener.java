package it.eng.catalogoverde.adapters;

import android.widget.AbsListView;

/**
 * Chiama loadMore quando la lista è scorsa fino all'ultima riga. Una lista più corta di una pagina
 * è già completa; dopo ogni richiesta si attende che le righe aumentino prima di chiederne altre.
 */
public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {

    private int pageSize;
    private int currentPage = 1;
    private int previousTotal = 0;
    private boolean loading = false;

    public InfiniteScrollListener(int pageSize) {
        this.pageSize = pageSize;
    }

    public abstract void loadMore(int page, int totalItemsCount);

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
            currentPage++;
        }
        if (!loading && totalItemCount >= pageSize && visibleItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            previousTotal = totalItemCount;
            loadMore(currentPage + 1, totalItemCount);
        }
    }
}
