/*
 * Backs a list of saved logins, each row showing the item's smartCardId; every item must be a
 * UserLogin or the cast in getView fails. The adapter removes nothing itself. The handler gets the
 * row position as the message's what and has to change the list.
 */
package com.quadatec.quickvod.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.bean.UserLogin;

import java.util.List;

/**
 * One row per saved login with its card; the row's delete button sends the handler an empty
 * message whose what is the row's position.
 */
public class CardListAdaper extends BaseAdapter {
	private Context context;
	private List<Object> list;
	private Handler handler;

	public CardListAdaper(Context context, List<Object> list, Handler handler) {
		this.context = context;
		this.list = list;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and only its text and listener are replaced.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.card_dialog_item, parent, false);
		TextView card = (TextView) convertView.findViewById(R.id.card_number);
		card.setText(((UserLogin) list.get(position)).smartCardId);
		// A new listener is set on every call, so a recycled row sends its current position, not
		// the one it was first made for.
		convertView.findViewById(R.id.card_number_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(position);
			}
		});
		return convertView;
	}
}
