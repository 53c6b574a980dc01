/*
 * Binds each queue-ticket JSON object to a list row and handles the row's actions: it opens shop
 * details, opens the menu, cancels a waiting ticket, or requests a new ticket for one that has
 * passed. getView reads the row's fields and resets every view it changes. It then picks one of
 * four layouts from the ticket status "ts". Cancel and re-issue requests go out through WebAPI
 * with mHandler as the callback. mHandler then either patches the cancelled row's status in place
 * or hands the result to the owner's two delegates. The cancel path relies on curPosition, which
 * the row's cancel click sets, to know which list entry to update.
 */
package com.brinotra.activity.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.activity.dining.MenuActivity;
import com.brinotra.activity.shop.ShopDetailsActivity_v2;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.WebAPI;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyQueueListAdapter extends BaseAdapter implements OnClickListener
{

	/**
	 * Used for inflating, starting activities, building dialogs and creating WebAPI requests.
	 */
	private Context							mContext;

	/**
	 * Row models, one JSON object per ticket; the cancel handler updates entries here in place.
	 */
	private List<JSONObject>				mData;

	private LayoutInflater					mInflater;

	/**
	 * Layout resource inflated for every new row.
	 */
	private int								mResID;

	/**
	 * Request codes that come back as msg.what and choose the branch in mHandler.
	 */
	private final int						Cencel_MYQueue	= 1;
	private final int						Get_QueueAgain	= 2;
	/**
	 * Called with no arguments when a re-issue request succeeds; it must be assigned before that
	 * response arrives.
	 */
	public IAdapterDelegate					delegate;
	/**
	 * Receives the full response object when a re-issue request reports failure; it must be
	 * assigned before that response arrives.
	 */
	public IDiloagDelegate					diloagDelegate;
	/**
	 * Index of the row whose cancel button was tapped last; the cancel response writes the new
	 * status into this entry.
	 */
	private int								curPosition		= 0;

	public MyQueueListAdapter(Context context, List<JSONObject> arr, int resId)
	{
		this.mContext = context;
		this.mData = arr;
		this.mResID = resId;
		this.mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount()
	{
		return mData.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mData.get(position);
	}

	/**
	 * Every row reports id 0, so no caller can tell rows apart by id.
	 */
	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		ViewHolder mHolder = null;
		boolean isUse = true;
		// A recycled view is reused only if it carries a ViewHolder tag; otherwise a fresh row is
		// inflated and tagged.
		if (null != convertView)
		{
			if (convertView.getTag() != null)
			{
				mHolder = (ViewHolder) convertView.getTag();
				isUse = false;
			}
		}
		if (isUse)
		{
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(mResID, null);
			mHolder.title = (TextView) convertView
					.findViewById(R.id.myqueuelist_item_title);
			mHolder.sitname = (TextView) convertView
					.findViewById(R.id.myqueuelist_item_sitname);

			mHolder.ticketnum = (TextView) convertView
					.findViewById(R.id.myqueuelist_item_ticketnum);

			mHolder.status = (TextView) convertView
					.findViewById(R.id.myqueuelist_item_status);

			mHolder.statustip = (TextView) convertView
					.findViewById(R.id.myqueuelist_item_statustip);
			mHolder.ordering = (TextView) convertView
					.findViewById(R.id.myqueuelist_item_ordering);
			mHolder.cencelbutton = (ImageButton) convertView
					.findViewById(R.id.myqueuelist_item_cencelbutton);
			mHolder.cenceltext = convertView
					.findViewById(R.id.myqueuelist_item_cencelbutton_text);
			mHolder.queuebutton = (Button) convertView
					.findViewById(R.id.myqueuelist_item_getqueue);
			mHolder.statusLayout = (LinearLayout) convertView
					.findViewById(R.id.myqueuelist_item_statusLayout);
			// A single listener, this adapter's onClick, serves the ordering view of every row; it
			// tells rows apart by the view's tag.
			mHolder.ordering.setOnClickListener(this);
			convertView.setTag(mHolder);
		}
		try
		{

			final JSONObject model = mData.get(position);
			final int shopID = model.getInt("sid");
			final int shopTicketID = model.getInt("tid");
			final int tempPosition = position;
			int waitCalledTickets = model.getInt("wc");
			String shopName = model.getString("sn");
			// The tag is set before the "null" name is swapped for "--", so the menu can receive
			// the literal text "null" as the name.
			mHolder.ordering.setTag(shopID + ":" + shopName);
			// Android's org.json getString returns the text "null" for a JSON null, so each
			// nullable text field is checked for that value.
			if ("null".equals(shopName))
			{
				shopName = "--";
			}

			String mallName = model.getString("mn");
			if ("null".equals(mallName))
			{
				mallName = "--";
			}

			mHolder.title.setText(String.format("%s(%s)", shopName, mallName));
			// A new listener is attached on every bind, so a recycled row opens the shop of its
			// current item, not its earlier one.
			mHolder.title.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(mContext,
							ShopDetailsActivity_v2.class);
					intent.putExtra("sid", shopID);
					mContext.startActivity(intent);

				}
			});
			int iPerCapacity = model.getInt("pc");

			String sitTypeName = model.getString("st");
			if ("null".equals(sitTypeName))
			{
				sitTypeName = "--";
			}

			mHolder.sitname.setText(String.format("%s(%s人)", sitTypeName,
					iPerCapacity));

			String ticketnum = model.getString("td");
			mHolder.ticketnum.setText(ticketnum);

			int status = model.getInt("ts");
			String currentTicketDisplayNum = model.getString("ct");
			if ("null".equals(currentTicketDisplayNum))
			{
				currentTicketDisplayNum = "--";
			}
			// Recycled rows keep whatever state the previous item left on them, so every view the
			// switch may change is reset here first.
			mHolder.status.setVisibility(View.VISIBLE);
			mHolder.cencelbutton.setVisibility(View.GONE);
			mHolder.cenceltext.setVisibility(View.GONE);
			mHolder.statusLayout.setGravity(Gravity.CLIP_VERTICAL);
			mHolder.queuebutton.setVisibility(View.GONE);
			mHolder.queuebutton.setEnabled(true);
			mHolder.statustip.setVisibility(View.VISIBLE);
			mHolder.ticketnum.setTextColor(convertView.getResources().getColor(
					R.color.greencolor_1));
			// 0 means the ticket has passed and can be re-issued, 1 means waiting, -1 means
			// cancelled and 2 means arrived; any other value keeps the defaults above.
			switch (status)
			{
			case 0:
				mHolder.ticketnum.setTextColor(convertView.getResources()
						.getColor(R.color.graycolor_2));
				mHolder.status.setText(String.format("已叫到：%s",
						currentTicketDisplayNum));
				mHolder.statustip.setVisibility(View.GONE);
				mHolder.queuebutton.setVisibility(View.VISIBLE);
				mHolder.queuebutton.setText("已过号,重新领号");
				mHolder.queuebutton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The button is disabled straight after sending, so repeated taps cannot
						// send duplicate requests; the next bind enables it again.
						GetTickAgain(shopTicketID, shopID);
						v.setEnabled(false);
					}
				});
				break;
			case 1:
				mHolder.cencelbutton.setVisibility(View.VISIBLE);
				mHolder.cenceltext.setVisibility(View.VISIBLE);
				mHolder.status.setText(String.format("已叫到：%s",
						currentTicketDisplayNum));
				// Branch order matters. If this ticket's number equals the called number, the row
				// says the ticket is being called. Otherwise, if the raw "ct" is neither null nor
				// empty, it shows how many tables are still ahead. Otherwise it shows the
				// not-yet-called text. For example, a null "ct" becomes "--", fails the raw check
				// and falls to the last branch.
				if (ticketnum.equals(currentTicketDisplayNum))
				{
					mHolder.cencelbutton.setVisibility(View.GONE);
					mHolder.cenceltext.setVisibility(View.GONE);
					mHolder.statustip.setTextColor(convertView.getResources()
							.getColor(R.color.greencolor_1));
					mHolder.statustip.setText("号已叫到,请出示此页面,入店就餐");
				}
				else if (!"null".equals(model.getString("ct"))
						&& !TextUtils.isEmpty(currentTicketDisplayNum))
				{
					// A count "wc" of 0 gets the next-in-line message in place of "0 tables".
					if (waitCalledTickets == 0)
					{
						mHolder.statustip.setText("下一位就到您了，不要走远哦");
					}
					else
					{
						mHolder.statustip.setText(String.format("还需要等待%s桌",
								waitCalledTickets));
					}
					mHolder.statustip.setTextColor(convertView.getResources()
							.getColor(R.color.redcolor_1));
				}
				else
				{
					mHolder.status.setText("等待叫号");
					mHolder.statustip.setTextColor(convertView.getResources()
							.getColor(R.color.redcolor_1));
					if (waitCalledTickets == 0)
					{
						mHolder.statustip.setText("下一位就到您了，不要走远哦");
					}
					else
					{
						mHolder.statustip.setText(String.format("还未叫号,需等待%s桌",
								waitCalledTickets));
					}

				}
				mHolder.cencelbutton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						isCencel(mContext, shopID, shopTicketID);
						// The position is stored when the dialog opens, before the user confirms;
						// a later tap on another row's cancel button replaces it.
						curPosition = tempPosition;
					}
				});
				break;
			// Cancelled and arrived tickets hide the status line and centre the tip text in
			// statusLayout.
			case -1:
				mHolder.ticketnum.setTextColor(convertView.getResources()
						.getColor(R.color.graycolor_2));
				mHolder.status.setVisibility(View.GONE);
				mHolder.statustip.setText("已取消");
				mHolder.statustip.setTextColor(convertView.getResources()
						.getColor(R.color.graycolor_1));
				mHolder.statusLayout.setGravity(Gravity.CENTER);
				break;
			case 2:
				mHolder.ticketnum.setTextColor(convertView.getResources()
						.getColor(R.color.graycolor_2));
				mHolder.status.setVisibility(View.GONE);
				mHolder.statustip.setText("已到店");
				mHolder.statustip.setTextColor(convertView.getResources()
						.getColor(R.color.greencolor_1));
				mHolder.statusLayout.setGravity(Gravity.CENTER);
				break;
			default:
				break;
			}

		}
		catch (JSONException e1)
		{
			// A missing or mistyped key stops binding at that point, and the row is still returned
			// with whatever was set before the error.
			e1.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Posts the ticket and shop ids as text form fields; the response reaches mHandler under code
	 * Cencel_MYQueue.
	 */
	public void cencelQueue(int TID, int SID)
	{
		WebAPI mWebAPI = new WebAPI(mContext);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("tid", new StringBuilder(String
				.valueOf(TID)).toString()));
		params.add(new BasicNameValuePair("sid", new StringBuilder(String
				.valueOf(SID)).toString()));
		mWebAPI.postData(Cencel_MYQueue, mHandler,
				"http://api.queue-app.example/Ticket/Cancel", params);
	}

	/**
	 * Same request shape as cencelQueue, but the response reaches mHandler under Get_QueueAgain.
	 */
	public void GetTickAgain(int TID, int SID)
	{
		WebAPI mWebAPI = new WebAPI(mContext);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("tid", new StringBuilder(String
				.valueOf(TID)).toString()));
		params.add(new BasicNameValuePair("sid", new StringBuilder(String
				.valueOf(SID)).toString()));
		mWebAPI.postData(Get_QueueAgain, mHandler,
				"http://api.queue-app.example/Ticket/GetTicketAgain", params);
	}

	/**
	 * Created on the thread that builds the adapter, so WebAPI responses are handled on that
	 * thread's looper. The response body is read from the bundle's "str" entry.
	 */
	public Handler	mHandler	= new Handler()
								{
									public void handleMessage(Message msg)
									{
										Bundle bundle = msg.getData();
										switch (msg.what)
										{
										case Cencel_MYQueue:
											try
											{
												JSONObject jObj = new JSONObject(
														bundle.getString("str"));
												// A value of 1 in "m" marks success; any other value
												// is shown through CheckCallback.Toast.
												int status = jObj.getInt("m");
												if (status == 1)
												{

													// The new status "s" replaces "ts" on the entry at
													// curPosition, and the refresh redraws that row; for
													// example, a returned -1 redraws it as cancelled.
													int s = jObj.getInt("s");
													mData.get(curPosition)
															.remove("ts");
													mData.get(curPosition).put(
															"ts", s);
													notifyDataSetChanged();
												}
												else
												{
													CheckCallback.Toast(
															mContext, jObj);
												}
											}
											catch (JSONException e)
											{
												e.printStackTrace();
											}
											break;
										case Get_QueueAgain:
											try
											{
												JSONObject jObj = new JSONObject(
														bundle.getString("str"));
												int status = jObj.getInt("m");
												if (status == 1)
												{
													// On success the owner is told through delegate;
													// presumably it reloads, since the adapter itself
													// leaves mData unchanged.
													delegate.runDelegate();
												}
												else
												{
													diloagDelegate
															.runDelegate(jObj);
												}
											}
											catch (JSONException e)
											{
												e.printStackTrace();
											}
											break;
										default:
											break;
										}
									}
								};

	/**
	 * Shows a confirm dialog; only the positive button sends the cancel request, while the neutral
	 * button just closes the dialog.
	 */
	public void isCencel(Context context, final int SID, final int TID)
	{
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(context).setTitle("取消排队")
				.setMessage("是否取消排队?");
		mBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Arguments are swapped back into the (TID, SID) order that cencelQueue expects.
				cencelQueue(TID, SID);
			}
		});
		mBuilder.setNeutralButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
			}
		});
		mBuilder.show();

	}

	private class ViewHolder
	{
		private TextView		title;

		private ImageButton		cencelbutton;
		private View			cenceltext;
		private LinearLayout	statusLayout;

		private TextView		sitname;

		private TextView		status;

		private TextView		ticketnum;

		private TextView		statustip;

		private TextView		ordering;

		private Button			queuebutton;

	}

	/**
	 * Handles ordering taps only; the view's tag holds "sid:name" as set in getView.
	 */
	@Override
	public void onClick(View v)
	{
		String tag = v.getTag().toString();
		Intent intent = new Intent(mContext, MenuActivity.class);
		intent.putExtra("tag", "f");
		intent.putExtra("sid", tag.split(":")[0]);
		// The -1 limit keeps trailing empty fields, so a name that is empty still yields element 1
		// instead of an index error.
		intent.putExtra("name", tag.split(":", -1)[1]);
		mContext.startActivity(intent);
	}

	public interface IAdapterDelegate
	{
		public void runDelegate();
	}

	public interface IDiloagDelegate
	{
		public void runDelegate(JSONObject jsonobj);
	}

}
