/*
 * For each non-null region list, stores the group of every region, in list order, into AppConfig
 * before storing the list itself. A null list leaves both untouched.
 */
package app.background;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import app.settings.AppConfig;
import ru.cyvezo.transport.api.models.info.RegionItem;

/**
 * Обсервер списка регионов — наполняет AppConfig.regionGroups и regionItems.
 */
public final class RegionObserver implements androidx.lifecycle.Observer {

    @Override
    public final void onChanged(Object o) {
        List<RegionItem> items = (List<RegionItem>) o;
        if (items != null) {
            List<Integer> groups = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
            // Duplicates are kept: regions in groups 1, 1 and 2 give [1, 1, 2].
            for (RegionItem r : items) {
                groups.add(r.getGroup());
            }
            AppConfig.setRegionGroups(CollectionsKt.toList(groups));
            AppConfig.regionItems = items;
        }
    }
}
