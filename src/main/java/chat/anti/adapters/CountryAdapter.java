/*
 * Binds Country entries to country_view rows showing the name and ISO code, and reuses views
 * through ViewHolder tags. An entry named "none" is styled apart from real countries, and the
 * style is set on each bind because rows are recycled.
 */
package chat.anti.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.lite.R;
import chat.anti.model.Country;

import java.util.List;

public class CountryAdapter extends ArrayAdapter<Country> {

	private List<Country> countries;
	private Context context;

	public CountryAdapter(Context context, List<Country> countries) {
		super(context, R.layout.country_view, countries);
		this.countries = countries;
		this.context = context;
	}
	public static class ViewHolder {
		RelativeLayout root;
		TextView countryName;
		TextView countryCode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		int layoutResourceId = R.layout.country_view;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// get layout from the layout xml file
			convertView = inflater.inflate(layoutResourceId, null);
			holder = new ViewHolder();
			holder.countryName = convertView.findViewById(R.id.country);
			holder.countryCode = convertView.findViewById(R.id.code);
			holder.root = convertView.findViewById(R.id.root);
			// store the holder with the view.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Country country = countries.get(position);

		if(country != null) {
			String name = country.getName();
			holder.countryName.setText(name);
			holder.countryCode.setText(country.getIsoCode());
			// The "none" row gets a black background, a hidden code and size-10 text; the else
			// branch sets white, a visible code and size 20 again, so a recycled row does not keep
			// that style. The name must be non-null here.
			if(name.equals("none")){
				holder.root.setBackgroundColor(context.getResources().getColor(R.color.black));
				holder.countryCode.setVisibility(View.GONE);
				holder.countryName.setTextSize(10);
			} else {
				holder.root.setBackgroundColor(context.getResources().getColor(R.color.white));
				holder.countryCode.setVisibility(View.VISIBLE);
				holder.countryName.setTextSize(20);
			}
		}
		return convertView;
	}
}
