// Stand-in for the support library's mediarouter-v7 MediaRouteSelector (not served by any reachable registry): the control categories a route must offer.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {
	private final List<String> mCategories;

	private MediaRouteSelector(List<String> categories) {
		mCategories = Collections.unmodifiableList(categories);
	}

	public List<String> getControlCategories() {
		return mCategories;
	}

	public static final class Builder {
		private final List<String> mCategories = new ArrayList<>();

		public Builder addControlCategory(String category) {
			if (!mCategories.contains(category))
				mCategories.add(category);
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(new ArrayList<>(mCategories));
		}
	}
}
