/*
 * Fragment that lists apps grouped by day. When the activity is created, it URL-encodes a
 * localized title into the "q" parameter, sets "posid" to 1, appends the page index and asks
 * BoutiqueLoader for that page. onDataLoaded rebuilds the items from the loader's day lists, and
 * refreshInstallStates then applies the task manager's install and download status to each
 * AppInfo. The fragment holds the task manager's state listener only between onResume and onPause.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarivik.kingmob.bean.AppInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public final class BoutiqueFragment extends BaseFragment {

	BoutiqueLoader loader;
	SparseArray dayLists = null;
	int pageIndex = 0;

	private StateListener listStateListener = new ListStateListenerImpl(this);

	Handler loadCallback = new LoadCallbackHandler(this);
	
	@Override
	public final View onCreateView(LayoutInflater arg0, ViewGroup arg1, Bundle arg2)
    {
        return super.onCreateView(arg0, arg1, arg2);
    }

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loader = BoutiqueLoader.getInstance(getActivity());

		// Paging and error state are reset, so every activity creation starts loading from page 0.
		pageIndex = 0;
		listState = 110;
		hasError = false;
		String str = getString(ResourceHelper.getResourceId(getActivity(), "kmob_boutique_app"));
		
				try {
					// The title is encoded before being put into the query. If encoding fails, the
					// raw string is used; UTF-8 is always supported, so the catch is not expected
					// to run.
					str = URLEncoder.encode(str, "utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				urlBuilder.put("q", str);
				urlBuilder.put("posid", "1");
				// The callback is set on the shared loader before load, so results come back to
				// this fragment's handler.
				if (loadCallback != null) {
					loader.setLoadCallback(loadCallback);
					String t = urlBuilder.build();
					t = t + "&pg=" + pageIndex;
					loader.load(pageIndex, t);
				}
	}
    
	@Override
	public final void onResume() {
		super.onResume();
        if (taskManager != null) {
            // Registered only while resumed; onPause clears it, so state changes after that do not
            // reach this fragment.
            taskManager.setStateListener(listStateListener);
        }
	}

	@Override
	public final void onPause() {
        if (taskManager != null) {
            taskManager.clearStateListener();
        }
	    super.onPause();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected final void initViews() {
		super.initViews();
		
		listView.setOnItemClickListener(new ItemClickListener(this));
		listView.setOnScrollListener(new ScrollListener(this));
	}

	// 按天分组填充列表，最多取最近7天
	static void onDataLoaded(BoutiqueFragment fragment) {
		// The adapter and image loader are created once, on the first load; later loads only
		// rebuild items.
		fragment.dayLists = fragment.loader.getDayLists();
		if (fragment.adapter == null) {
			fragment.adapter = new GroupAdapter();
			BoutiqueItemProvider provider = new BoutiqueItemProvider(fragment, fragment.items, fragment.hasError);
			fragment.adapter.setItemProvider(provider);
			fragment.listView.setAdapter(fragment.adapter);
			if (fragment.getActivity() != null) {
				fragment.imageLoader = new ListImageLoader(fragment.getActivity(), fragment.imageCache, fragment.adapter);
			}
		}
		fragment.items.clear();
		// At most the 7 most recent days are shown, each as a header followed by its apps.
		for (int i = 0; i < 7; i++) {
			ArrayList list = (ArrayList) fragment.loader.getDayLists().get(i);
			if (list == null || list.isEmpty()) {
				// The first missing or empty day ends the list: if day 2 is empty, days 3 to 6 are
				// not shown even when loaded.
				break;
			}
			String title;
			if (i == 0) {
				title = "\u4eca\u5929";
			} else {
				Date now = Calendar.getInstance().getTime();
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(now);
				// Calendar is lenient, so a day of 0 or less rolls into the previous month. On
				// March 2, i = 3 gives day -1, which is February 27 in a non-leap year.
				calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - i);
				Date day = calendar.getTime();
				title = new SimpleDateFormat("MM\u6708dd\u65e5").format(day);
			}
			// The header shows the number of apps that day followed by a fixed suffix.
			String count = list.size() + "\u6b3e";
			fragment.items.add(new SectionHeader(title, count));
			fragment.items.addAll(list);
		}
		fragment.refreshInstallStates();
	}

	/**
	 * Does nothing until the installed-version map has entries, so an empty scan result leaves
	 * statuses as loaded. Section headers in items are skipped by the AppInfo check.
	 */
	final void refreshInstallStates() {
		if (taskManager != null) {
			ConcurrentHashMap map = taskManager.getInstalledVersions();
			if (items == null || map == null || map.size() == 0) {
				return;
			}
			Iterator it = items.iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				if (obj instanceof AppInfo) {
					AppInfo info = (AppInfo) obj;
					taskManager.updateStatus(info);
				}
			}
		}
	}
  
	@Override
	protected final void onLoadMore() {
		super.onLoadMore();
		// Requests the page numbered by the current pageIndex with the same query as the first
		// load.
		String t = urlBuilder.build();
		t = t + "&pg=" + pageIndex;
		loader.load(pageIndex, t);
	}
	
}
