/*
 * Shows a project's history data as a scrolling list of line charts, refreshed every 30 seconds by
 * a background loop and again on each swipe. Get_GraphList fetches the graph list and, for each
 * graph with data items and colors, calls Get_History (which pages and merges through
 * MergeHistoryJA) and Get_DataItemList, building the entries kept in MainRealGraphInfoJA.
 * NotifyRVUpdate hands an array to the adapter on the UI thread, and the header search filters
 * MainRealGraphInfoJA by name. InitTimeRangeJOB must run before the first fetch, because every
 * fetch reads MainTimeRangeJOB.
 */
package com.zalnetia.iot.Fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.DialogSearch;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SFunc.SMethods;
import com.zalnetia.iot.SFunc.STrend;
import com.zalnetia.iot.TD;
import com.github.mikephil.charting.charts.LineChart;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Must be hosted by CBMain, since onCreateView casts the activity to it and every method uses that
 * activity's header views, page changes and intent object.
 */
public class FragmentCSHistoryTrend extends Fragment {
	private CBMain Act;
	SMethods SM;
	/**
	 * Unfiltered list from the last successful fetch; each entry holds Name, YUnitShow, Unit, ID,
	 * HistoryJA, ColorJA and HistoryEnable. Search reads it and leaving search shows it again.
	 */
	JSONArray MainRealGraphInfoJA;
	private RecyclerView RV_CS_HT_Trend;
	private RVAdapter HTAdapter;
	/**
	 * Set in onCreateView and cleared in onDestroyView; the auto-fetch loop checks it only between
	 * cycles, so the loop ends after its current fetch and 30 s sleep.
	 */
	private boolean PageAlive = false;
	/**
	 * Checked by Get_GraphList; a call that finds it set shows a busy toast and returns without
	 * fetching.
	 */
	private boolean isFetching = false;
	/**
	 * True until the first 30 s sleep ends; it turns on chart animation and the one-time scroll to
	 * the saved row.
	 */
	private boolean FirstFetch = true;
	/**
	 * Set only by SetHeader; while true, fetched results still replace MainRealGraphInfoJA but are
	 * not pushed into the list.
	 */
	private boolean isSearchMode = false;
	/**
	 * Default range from one day ago to now, built by InitTimeRangeJOB with S and E year, month,
	 * day, hour and minute keys.
	 */
	private JSONObject MainTimeRangeJOB;

	private DialogSearch DS;
	private SwipeRefreshLayout SR_CS_HT_Trend;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cs_historytrend, container, false);
		Act = (CBMain) getActivity();
		SM = new SMethods(Act);
		DS = new DialogSearch(Act);

		// Must be true before onActivityCreated starts the loop; otherwise the while check fails
		// at once and nothing is fetched.
		PageAlive = true;
		SetHeader(false);
		FragmentCSGroupList.SetIndicator(Act, 2);
		FindViews(rootView);

		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// Failure here or in reading the project skips the loop, shows an error and returns to
			// the previous page.
			InitTimeRangeJOB();
			String ProjectName = SM.SPReadStringData("Project");
			StartAutoFetchTask(ProjectName);
		} catch (Exception e) {
			SM.UIToast(R.string.CM_Error_PrepareData);
			SM.DebugToast("onActivityCreated", e.getMessage());
			Act.BackPrePage();
		}
	}

	@Override
	public void onDestroyView() {
		// Cleared before super so a running fetch loop sees it at its next check.
		PageAlive = false;
		super.onDestroyView();
	}

	/**
	 * Reconfigures the activity's shared header; search mode swaps the title, makes the left icon
	 * a back button and hides the search icon, while the notification icon is set the same way in
	 * both modes.
	 */
	final void SetHeader(boolean SearchMode) {
		isSearchMode = SearchMode;
		TextView TV_AH_Topic = Act.findViewById(R.id.TV_AH_Topic);
		ImageView IMV_AH_Left = Act.findViewById(R.id.IMV_AH_Left);
		ImageView IMV_AH_Right = Act.findViewById(R.id.IMV_AH_Right);
		ImageView IMV_AH_Right2 = Act.findViewById(R.id.IMV_AH_Right2);

		IMV_AH_Right2.setImageResource(R.drawable.ic_notify);
		IMV_AH_Right2.setVisibility(View.VISIBLE);
		IMV_AH_Right2.setOnClickListener((View TheView) -> {
			Act.ChangePage(R.layout.fragment_notification);
		});

		// The indicator strip shows only outside search mode.
		Act.ShowIndicator(!SearchMode);
		if (SearchMode) {
			TV_AH_Topic.setText(SM.IDStr(R.string.CM_SearchResult));
			IMV_AH_Left.setImageResource(R.drawable.ic_back);
			// Back clears the dialog's keyword, leaves search mode and shows the full list again.
			IMV_AH_Left.setOnClickListener((View TheView) -> {
				DS.SetEDTKeyword("");
				SetHeader(false);
				NotifyRVUpdate(MainRealGraphInfoJA);
			});
			IMV_AH_Right.setVisibility(View.INVISIBLE);
		} else {
			TV_AH_Topic.setText(SM.IDStr(R.string.CS_Header_CS));
			IMV_AH_Left.setImageResource(R.drawable.ic_user);
			IMV_AH_Left.setOnClickListener((View TheView) -> Act.ChangePage(R.layout.fragment_account));
			IMV_AH_Right.setImageResource(R.drawable.ic_search_white);
			IMV_AH_Right.setVisibility(View.VISIBLE);
			IMV_AH_Right.setOnClickListener((View TheView) -> {
				DS.ShowSearchDialog();
				// The filter runs on a new thread each time a keyword arrives, so UI changes
				// inside it are posted to the main looper.
				DS.setOnKeywordListener((String Keyword, int Pos) -> {
					new Thread() {
						@Override
						public void run() {
							super.run();
							try {
								// A non-empty keyword copies, in list order, each entry whose Name
								// passes SM.SContains into a new array; MainRealGraphInfoJA itself
								// is left unchanged.
								if (Keyword.length() > 0) {
									if (MainRealGraphInfoJA != null && MainRealGraphInfoJA.length() > 0) {
										new Handler(Looper.getMainLooper()).post(() -> SetHeader(true));
										JSONArray DataShowJA = new JSONArray();

										for (int i = 0; i < MainRealGraphInfoJA.length(); i++) {
											JSONObject TrendJOB = MainRealGraphInfoJA.getJSONObject(i);
											String Name = SM.JSONStrGetter(TrendJOB, "Name");

											if (SM.SContains(Name, Keyword))
												DataShowJA.put(TrendJOB);
										}

										NotifyRVUpdate(DataShowJA);
									} else {
										// With nothing fetched yet the header stays in normal mode
										// and only a toast is shown.
										SM.SWToast(R.string.CM_Hint_CurrentNoData);
									}
								} else {
									// An empty keyword restores the full list and normal header.
									NotifyRVUpdate(MainRealGraphInfoJA);
									new Handler(Looper.getMainLooper()).post(() -> SetHeader(false));
								}
							} catch (Exception e) {
								SM.UIToast(R.string.CM_Error_ProcessData);
							}
						}
					}.start();
				});
			});
		}
	}

	private void FindViews(View rootView) {
		RV_CS_HT_Trend = rootView.findViewById(R.id.RV_CS_HT_Trend);
		SR_CS_HT_Trend = rootView.findViewById(R.id.SR_CS_HT_Trend);
		// Refresh fetches on a worker thread, and only when a project name is stored.
		SR_CS_HT_Trend.setOnRefreshListener(() -> {
			String ProjectName = SM.SPReadStringData("Project");
			if (ProjectName.length() > 0) {
				new Thread() {
					@Override
					public void run() {
						super.run();
						try {
							Get_GraphList(ProjectName);
						} catch (Exception e) {
							SM.UIToast(R.string.CM_Error_PrepareData);
						}
					}
				}.start();
			}
		});
	}

	//-------------------------------- [FetchTask] --------------------------------

	private void StartAutoFetchTask(String ProjectName) {
		// Shows the progress dialog once; the finally block of the first Get_GraphList closes it.
		// Each cycle fetches, then sleeps 30000 ms, and an exception such as an interrupt ends the
		// loop.
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					SM.SProgressDialog(R.string.CM_Hint_FetchingData);
					FirstFetch = true;
					while (PageAlive) {
						Get_GraphList(ProjectName);
						sleep(30000);
						// Cleared only after the first sleep, so only fetches started within the
						// first 30 s animate their charts.
						FirstFetch = false;
					}
				} catch (Exception e) {
					SM.DebugToast("StartAutoFetchTask", e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Always runs on the UI thread. The first call builds the adapter, layout manager and slide-in
	 * animation; later calls swap the data and redraw every row, and a null array there keeps the
	 * old data.
	 */
	final void NotifyRVUpdate(JSONArray DataJA) {
		Act.runOnUiThread(() -> {
			if (HTAdapter != null) {
				if (DataJA != null) HTAdapter.UpdateData(DataJA);
				HTAdapter.notifyDataSetChanged();
			} else {
				HTAdapter = new RVAdapter(DataJA);
				LinearLayoutManager LLM = new LinearLayoutManager(Act, RecyclerView.VERTICAL, false);
				RV_CS_HT_Trend.setLayoutManager(LLM);
				RV_CS_HT_Trend.setAdapter(HTAdapter);
				RV_CS_HT_Trend.startAnimation(AnimationUtils.loadAnimation(Act, R.anim.slide_in_under));
			}
		});
	}

	//-------------------------------- [InitTimeRange] --------------------------------

	private void InitTimeRangeJOB() throws Exception {
		// Month values add 1 because Calendar.MONTH counts from 0. Calendar.add rolls across
		// boundaries, so at 08:30 on the first of a month the start becomes 08:30 on the previous
		// month's last day.
		MainTimeRangeJOB = new JSONObject();
		MainTimeRangeJOB.put("TimeRangeID", R.layout.fragment_cs_historytrend);

		Calendar TheDate = Calendar.getInstance();
		MainTimeRangeJOB.put("EYear", TheDate.get(Calendar.YEAR));
		MainTimeRangeJOB.put("EMonth", (TheDate.get(Calendar.MONTH) + 1));
		MainTimeRangeJOB.put("EDay", TheDate.get(Calendar.DATE));
		MainTimeRangeJOB.put("EHour", TheDate.get(Calendar.HOUR_OF_DAY));
		MainTimeRangeJOB.put("EMinute", TheDate.get(Calendar.MINUTE));

		TheDate.add(Calendar.DATE, -1);
		MainTimeRangeJOB.put("SYear", TheDate.get(Calendar.YEAR));
		MainTimeRangeJOB.put("SMonth", (TheDate.get(Calendar.MONTH) + 1));
		MainTimeRangeJOB.put("SDay", TheDate.get(Calendar.DATE));
		MainTimeRangeJOB.put("SHour", TheDate.get(Calendar.HOUR_OF_DAY));
		MainTimeRangeJOB.put("SMinute", TheDate.get(Calendar.MINUTE));
	}

	//-------------------------------- [Get Method] --------------------------------

	private void Get_GraphList(String ProjectName) {
		// Every caller runs this on a worker thread, since it waits on several server responses in
		// turn.
		if (!isFetching) {
			isFetching = true;
			try {
				JSONObject SendJOB = new JSONObject();
				SendJOB.put("token", TD.GetTokenInfo(SM, "Token"));
				// The project key is sent only when a name is stored.
				if (ProjectName.length() > 0) SendJOB.put("project", ProjectName);

				JSONObject Result = SM.SFetch("/api/graph/list", SendJOB);
				if (SM.GetFetchResult(Result)) {
					switch (SM.GetResCode(Result)) {
						case TD.SRC_SUCCESS:
							JSONArray GraphJA = SM.JAGetter(Result, "graphs");
							isFetching = false;
							JSONArray TrendInfoJA = new JSONArray();

							for (int i = 0; i < GraphJA.length(); i++) {
								JSONObject JOB = GraphJA.getJSONObject(i);
								JSONArray DataItemJA = SM.JAGetter(JOB, "dataitems");
								JSONArray ColorJA = SM.JAGetter(JOB, "colors");

								// Graphs lacking either data items or colors are skipped and never
								// shown.
								if (DataItemJA.length() > 0 && ColorJA.length() > 0) {
									String TrendID = SM.JSONStrGetter(JOB, "id");
									// TD supplies this trend's range, given the default range;
									// Get_History derives its bucket size from it.
									JSONObject RealTmpJOB = TD.GetTimeRangeJOB(TrendID, MainTimeRangeJOB);
									// Starts at offset 0; Get_History follows any further pages
									// itself.
									JSONObject JOBAns = Get_History(RealTmpJOB, 0, DataItemJA);

									int Unit = SM.JSONIntGetter(JOBAns, "Unit");
									// True when any of the graph's data items has history enabled;
									// it decides whether the row shows the time-select button.
									boolean HistoryEnable = Get_DataItemList(DataItemJA);
									JSONArray HistoryJA = SM.JAGetter(JOBAns, "HistoryJA");

									// Graphs whose history comes back missing or empty are left
									// out, so the list can be shorter than the graphs array.
									if (HistoryJA != null && HistoryJA.length() > 0) {
										JSONObject TrendInfoJOB = new JSONObject();
										TrendInfoJOB.put("Name", SM.JSONStrGetter(JOB, "name"));
										TrendInfoJOB.put("YUnitShow", SM.JSONStrGetter(JOB, "y_unit"));
										TrendInfoJOB.put("Unit", Unit);
										TrendInfoJOB.put("ID", SM.JSONStrGetter(JOB, "id"));
										TrendInfoJOB.put("HistoryJA", HistoryJA);
										TrendInfoJOB.put("ColorJA", ColorJA);
										TrendInfoJOB.put("HistoryEnable", HistoryEnable);
										TrendInfoJA.put(TrendInfoJOB);
									}
								}
							}

							// The whole list is replaced on each successful fetch; the search
							// filter reads from this copy. Search results stay shown until the
							// search is left, which shows this copy.
							MainRealGraphInfoJA = TrendInfoJA;
							// In search mode the shown search results are left alone.
							if (!isSearchMode) NotifyRVUpdate(TrendInfoJA);

							// Runs only after the first fetch. The row position saved by the
							// time-select button is restored 1000 ms later, after the
							// NotifyRVUpdate post above has set the data; position 0 needs no
							// scroll.
							if (FirstFetch) {
								new Handler(Looper.getMainLooper()).postDelayed(() -> {
									JSONObject ActIntentJOB = Act.GetIntentJOB();
									int Pos = SM.JSONIntGetter(ActIntentJOB, "Pos");
									if (Pos > 0) RV_CS_HT_Trend.scrollToPosition(Pos);
								}, 1000);
							}
							break;
						// Java matches a switch by value, so default standing before the other
						// cases does not change which branch runs.
						default:
							SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + SM.JSONStrGetter(Result, "error_msg"));
							break;
						case TD.SRC_ITEM_NOT_EXIST:
							SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
							break;
						case TD.SRC_INVALID_PERMISSION:
							SM.SWToast(R.string.SRC_INVALID_PERMISSION);
							break;
					}
				}
			} catch (Exception e) {
				SM.UIToast(R.string.CM_Error_PrepareData);
			} finally {
				SM.SProgressDialog();
				isFetching = false;
				new Handler(Looper.getMainLooper()).post(() -> SR_CS_HT_Trend.setRefreshing(false));
			}
		} else {
			SM.UIToast(R.string.CM_Hint_isConnecting);
		}
	}

	/**
	 * Requests one page of up to 100 points from StartIndex and returns Unit, plus HistoryJA on
	 * success; on a failed request or an error code HistoryJA is absent, and the caller then drops
	 * the graph.
	 */
	private JSONObject Get_History(JSONObject RealTmpJOB, int StartIndex, JSONArray DataItemIDJA) {
		JSONObject JOBAns = new JSONObject();
		try {
			int Unit;
			long StartMil = TD.GetDateTimeMillis(SM, RealTmpJOB, "S");
			long EndMil = TD.GetDateTimeMillis(SM, RealTmpJOB, "E");
			long DifMil = EndMil - StartMil;
			// Bucket size grows with the range: up to one hour gives 2, up to one day 900, up to
			// seven days 3600, and more gives 21600. The default one-day range is exactly 86400000
			// ms, so it gets 900.
			if (DifMil <= 3600000) {
				Unit = 2;
			} else if (DifMil <= 86400000) {
				Unit = 900;
			} else if (DifMil <= 604800000) {
				Unit = 60 * 60;
			} else {
				Unit = 60 * 60 * 6;
			}

			JOBAns.put("Unit", Unit);

			JSONObject SendJOB = new JSONObject();
			SendJOB.put("token", TD.GetTokenInfo(SM, "Token"));
			SendJOB.put("start_time", TD.GetDateTimeSecStr(SM, RealTmpJOB, "S"));
			SendJOB.put("end_time", TD.GetDateTimeSecStr(SM, RealTmpJOB, "E"));
			SendJOB.put("offset", StartIndex);
			SendJOB.put("count", 100);
			SendJOB.put("unit", Unit);
			SendJOB.put("dataitems", DataItemIDJA);

			JSONObject Result = SM.SFetch("/api/history/data", SendJOB);
			if (SM.GetFetchResult(Result)) {
				JSONArray HistoryJA;
				switch (SM.GetResCode(Result)) {
					case TD.SRC_SUCCESS:
						HistoryJA = SM.JAGetter(Result, "data");
						int EndIndex = SM.JSONIntGetter(Result, "end_index");
						int TotalLeft = SM.JSONIntGetter(Result, "left");
						// A remainder of 1000 or more shows a warning and keeps only this page. A
						// smaller positive remainder, say 250, recurses from end_index and merges
						// each later page until the server reports none left.
						if (TotalLeft >= 1000) {
							SM.SWToast(R.string.CS_HT_Hint_RangeOver);
						} else if (TotalLeft > 0) {
							JSONObject NextJOB = Get_History(RealTmpJOB, EndIndex, DataItemIDJA);
							JSONArray NextHistoryJA = SM.JAGetter(NextJOB, "HistoryJA");
							HistoryJA = MergeHistoryJA(HistoryJA, NextHistoryJA);
						}

						JOBAns.put("HistoryJA", HistoryJA);
						break;
					default:
						SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + SM.JSONStrGetter(Result, "error_msg"));
						break;
					case TD.SRC_ITEM_NOT_EXIST:
						SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
						break;
					case TD.SRC_INVALID_PERMISSION:
						SM.SWToast(R.string.SRC_INVALID_PERMISSION);
						break;
				}
			}
		} catch (Exception e) {
			SM.UIToast(R.string.CM_Error_PrepareData);
		}
		return JOBAns;
	}

	private JSONArray MergeHistoryJA(JSONArray JAOne, JSONArray JASec) throws Exception {
		// Page two's values are appended onto the matching "id" entry of JAOne, and JAOne is
		// changed in place. Entries in JASec with no matching id are dropped. When JASec is null
		// or empty, JAOne is returned as it is; a null JAOne gives a new empty array.
		if (JAOne != null && JASec != null && JASec.length() > 0) {
			// Each JAOne entry takes values from the first JASec entry with the same id only, so
			// the scan costs the product of both lengths.
			for (int i = 0; i < JAOne.length(); i++) {
				JSONObject JOBOne = JAOne.getJSONObject(i);
				String IDOne = JOBOne.getString("id");
				for (int j = 0; j < JASec.length(); j++) {
					JSONObject JOBSec = JASec.getJSONObject(j);
					if (IDOne.equals(JOBSec.getString("id"))) {
						JSONArray HistoryOneJA = JOBOne.getJSONArray("values");
						JSONArray HistorySecJA = JOBSec.getJSONArray("values");
						for (int k = 0; k < HistorySecJA.length(); k++) {
							JSONObject TrendJOB = HistorySecJA.getJSONObject(k);
							HistoryOneJA.put(TrendJOB);
						}

						JOBOne.put("values", HistoryOneJA);
						break;
					}
				}
			}
			return JAOne;
		} else {
			JSONArray Empty = new JSONArray();
			return JAOne != null ? JAOne : Empty;
		}
	}

	/**
	 * Returns true as soon as any returned data item has history_enable set; an empty list, an
	 * error code or an exception gives false.
	 */
	private boolean Get_DataItemList(JSONArray DataItemIDJA) {
		boolean Result = false;
		try {
			JSONObject SendJOB = new JSONObject();
			SendJOB.put("token", TD.GetTokenInfo(SM, "Token"));
			SendJOB.put("ids", DataItemIDJA);
			JSONObject RealResult = SM.SFetch("/api/dataitem/listByIds", SendJOB);

			if (SM.GetFetchResult(RealResult)) {
				switch (SM.GetResCode(RealResult)) {
					case TD.SRC_SUCCESS:
						JSONArray DataItemsJA = SM.JAGetter(RealResult, "dataitems");
						for (int i = 0; i < DataItemsJA.length(); i++) {
							JSONObject DataItemJOB = SM.JOBGetter(DataItemsJA, i);
							boolean HistoryEnable = SM.JSONBoolGetter(DataItemJOB, "history_enable");
							if (HistoryEnable) {
								Result = true;
								break;
							}
						}
						break;
					default:
						SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + SM.JSONStrGetter(RealResult, "error_msg"));
						break;
					case TD.SRC_ITEM_NOT_EXIST:
						SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
						break;
					case TD.SRC_INVALID_PERMISSION:
						SM.SWToast(R.string.SRC_INVALID_PERMISSION);
						break;
				}
			}
		} catch (Exception e) {
			SM.UIToast(R.string.CM_Error_PrepareData);
		}
		return Result;
	}

	//-------------------------------- [RecyclerView Adapter] --------------------------

	private class RVAdapter extends RecyclerView.Adapter<RVAdapter.SViewHolder> {
		/**
		 * Show flags per row position, then per series index, stored as "True" or "False"; an
		 * absent entry means shown. The flags follow the position, not the trend, so after
		 * filtering or a refetch they apply to whatever trend now sits there.
		 */
		private final SparseArray<SparseArray<String>> TrendShowSA = new SparseArray<>();

		private JSONArray DataJA;

		private RVAdapter(JSONArray ContentJA) {
			DataJA = ContentJA;
		}

		/**
		 * Only swaps the reference; the caller must notify the list, and TrendShowSA is kept.
		 */
		private void UpdateData(JSONArray NewDataJA) {
			DataJA = NewDataJA;
		}

		@NonNull
		@Override
		public RVAdapter.SViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_cs_historytrend, parent, false);
			return new SViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(@NonNull RVAdapter.SViewHolder SVH, int Pos, @NonNull List<Object> Payloads) {
			try {
				if (Payloads.isEmpty()) {
					onBindViewHolder(SVH, Pos);
				} else {
					String UpdateCode = (String) Payloads.get(0);
					if (UpdateCode.equals("UpdateDIBT")) {
						JSONObject TrendJOB = DataJA.getJSONObject(Pos);
						JSONArray HistoryJA = SM.JAGetter(TrendJOB, "HistoryJA");
						JSONArray ColorJA = SM.JAGetter(TrendJOB, "ColorJA");
						int Unit = SM.JSONIntGetter(TrendJOB, "Unit", 2);

						UpdateDIBTColor(SVH, ColorJA, Pos);
						UpdateTrend(SVH.LC_HT_Data, HistoryJA, ColorJA, Pos, Unit);
					}
				}
			} catch (Exception ignored) {
			}
		}

		@Override
		public void onBindViewHolder(@NonNull RVAdapter.SViewHolder SVH, int Pos) {
			try {
				JSONObject TrendJOB = DataJA.getJSONObject(Pos);
				String TrendID = SM.JSONStrGetter(TrendJOB, "ID");
				String TrendName = SM.JSONStrGetter(TrendJOB, "Name");
				String YUnit = SM.JSONStrGetter(TrendJOB, "YUnitShow");
				JSONObject TimeRangeJOB = TD.GetTimeRangeJOB(TrendID);
				JSONArray HistoryJA = SM.JAGetter(TrendJOB, "HistoryJA");
				JSONArray ColorJA = SM.JAGetter(TrendJOB, "ColorJA");
				int Unit = SM.JSONIntGetter(TrendJOB, "Unit", 2);
				boolean HistoryEnable = SM.JSONBoolGetter(TrendJOB, "HistoryEnable");

				UpdateTrend(SVH.LC_HT_Data, HistoryJA, ColorJA, Pos, Unit);
				SVH.TV_HT_TrendName.setText(TrendName);
				SVH.TV_HT_YUnit.setText(YUnit);
				// Each time box stays empty unless TD.DateTimeChecker accepts that end of the
				// trend's stored range.
				SVH.EDT_HT_StartTime.setText(TD.DateTimeChecker(SM, TimeRangeJOB, "S") ? TD.GetDateTimeStr(SM, TimeRangeJOB, "S") : "");
				SVH.EDT_HT_EndTime.setText(TD.DateTimeChecker(SM, TimeRangeJOB, "E") ? TD.GetDateTimeStr(SM, TimeRangeJOB, "E") : "");
				// Tapping the row clears any highlighted point on the chart.
				SVH.LN_HT_Main.setOnClickListener((View TheView) -> {
					SVH.LC_HT_Data.highlightValues(null);
				});
				SVH.BT_HT_SelectTime.setVisibility(HistoryEnable ? View.VISIBLE : View.INVISIBLE);
				// Saves the source page, the trend's ID and this row's position in the activity's
				// intent object before changing page; Get_GraphList later reads Pos to scroll
				// back.
				SVH.BT_HT_SelectTime.setOnClickListener((View TheView) -> {
					try {
						JSONObject FragmentTmpJOB = Act.GetFragmentTmpJOB();
						FragmentTmpJOB.put("GoPageID", R.layout.fragment_selectcommontime);

						JSONObject ActIntentJOB = Act.GetIntentJOB();
						ActIntentJOB.put("FromPage", R.layout.fragment_cs_historytrend);
						ActIntentJOB.put("TimeID", TrendID);
						ActIntentJOB.put("Pos", Pos);

						Act.ChangePage(FragmentTmpJOB);
					} catch (Exception e) {
						SM.UIToast(R.string.CM_Error_PrepareData);
						SM.DebugToast("BT_HT_SelectTime", e.getMessage());
					}
				});

				// The six buttons match the first six series in order. With 3 series, A to C are
				// visible, D to F invisible and the second row LN_HT_DI_B gone; series past six
				// get no button.
				int HistoryJASize = HistoryJA.length();
				SVH.BT_HT_DI_A.setVisibility(HistoryJASize >= 1 ? View.VISIBLE : View.INVISIBLE);
				SVH.BT_HT_DI_B.setVisibility(HistoryJASize >= 2 ? View.VISIBLE : View.INVISIBLE);
				SVH.BT_HT_DI_C.setVisibility(HistoryJASize >= 3 ? View.VISIBLE : View.INVISIBLE);
				SVH.BT_HT_DI_D.setVisibility(HistoryJASize >= 4 ? View.VISIBLE : View.INVISIBLE);
				SVH.BT_HT_DI_E.setVisibility(HistoryJASize >= 5 ? View.VISIBLE : View.INVISIBLE);
				SVH.BT_HT_DI_F.setVisibility(HistoryJASize >= 6 ? View.VISIBLE : View.INVISIBLE);
				SVH.LN_HT_DI_B.setVisibility(HistoryJASize >= 4 ? View.VISIBLE : View.GONE);
				SVH.BT_HT_DI_A.setText(GetDataItemName(HistoryJA, 1));
				SVH.BT_HT_DI_B.setText(GetDataItemName(HistoryJA, 2));
				SVH.BT_HT_DI_C.setText(GetDataItemName(HistoryJA, 3));
				SVH.BT_HT_DI_D.setText(GetDataItemName(HistoryJA, 4));
				SVH.BT_HT_DI_E.setText(GetDataItemName(HistoryJA, 5));
				SVH.BT_HT_DI_F.setText(GetDataItemName(HistoryJA, 6));

				UpdateDIBTColor(SVH, ColorJA, Pos);
				// Button indexes here are 0-based, while GetDataItemName takes 1-based numbers.
				SVH.BT_HT_DI_A.setOnClickListener((View BT) -> DIBTonClick(Pos, 0));
				SVH.BT_HT_DI_B.setOnClickListener((View BT) -> DIBTonClick(Pos, 1));
				SVH.BT_HT_DI_C.setOnClickListener((View BT) -> DIBTonClick(Pos, 2));
				SVH.BT_HT_DI_D.setOnClickListener((View BT) -> DIBTonClick(Pos, 3));
				SVH.BT_HT_DI_E.setOnClickListener((View BT) -> DIBTonClick(Pos, 4));
				SVH.BT_HT_DI_F.setOnClickListener((View BT) -> DIBTonClick(Pos, 5));
			} catch (Exception ignored) {
			}
		}

		@Override
		public int getItemCount() {
			return DataJA == null ? 0 : DataJA.length();
		}

		/**
		 * Number is 1-based. An index past the end, or a missing name, gives an empty label.
		 */
		private String GetDataItemName(JSONArray HistoryJA, int Number) {
			String Result = "";
			try {
				JSONObject JOB = HistoryJA.getJSONObject(Number - 1);
				Result = JOB.getString("name");
			} catch (Exception ignored) {
			}
			return Result;
		}

		/**
		 * Hidden series, a missing or empty colour, and any string Color.parseColor rejects all
		 * give the gray line colour; a shown series with "#FF0000" gives red.
		 */
		private int GetColor(JSONArray ColorJA, int Pos, int ItemPos) {
			int color = ContextCompat.getColor(Act, R.color.colorGrayLine);
			try {
				String NetColor;
				SparseArray<String> ShowRecord = TrendShowSA.get(Pos, new SparseArray<String>());
				String Show = ShowRecord.get(ItemPos, "True");
				if (Show.equals("True")) {
					NetColor = ColorJA.getString(ItemPos);
					if (NetColor.length() > 0) color = Color.parseColor(NetColor);
				}
			} catch (Exception ignored) {
			}
			return color;
		}

		private void UpdateDIBTColor(SViewHolder SVH, JSONArray ColorJA, int Pos) {
			// SRC mode replaces each button background's colour with the filter colour outright.
			SVH.BT_HT_DI_A.getBackground().setColorFilter(GetColor(ColorJA, Pos, 0), PorterDuff.Mode.SRC);
			SVH.BT_HT_DI_B.getBackground().setColorFilter(GetColor(ColorJA, Pos, 1), PorterDuff.Mode.SRC);
			SVH.BT_HT_DI_C.getBackground().setColorFilter(GetColor(ColorJA, Pos, 2), PorterDuff.Mode.SRC);
			SVH.BT_HT_DI_D.getBackground().setColorFilter(GetColor(ColorJA, Pos, 3), PorterDuff.Mode.SRC);
			SVH.BT_HT_DI_E.getBackground().setColorFilter(GetColor(ColorJA, Pos, 4), PorterDuff.Mode.SRC);
			SVH.BT_HT_DI_F.getBackground().setColorFilter(GetColor(ColorJA, Pos, 5), PorterDuff.Mode.SRC);
		}

		/**
		 * The looked-up array is put back because a default made by get is not stored in
		 * TrendShowSA. The first tap on button C of row 2 stores {2: {2: "False"}}, and a second
		 * tap sets it back to "True".
		 */
		private void DIBTonClick(int Pos, int ItemPos) {
			SparseArray<String> ShowRecord = TrendShowSA.get(Pos, new SparseArray<String>());
			String ShowStatus = ShowRecord.get(ItemPos, "True");
			String NewStatus = ShowStatus.equals("True") ? "False" : "True";
			ShowRecord.put(ItemPos, NewStatus);
			TrendShowSA.put(Pos, ShowRecord);
			notifyItemChanged(Pos, "UpdateDIBT");
		}

		/**
		 * Posted to the main looper and runs later, reading the flags current at that time. Series
		 * are read only while a colour exists at the same index, and hidden ones are skipped.
		 */
		private void UpdateTrend(LineChart LC_HT_Data, JSONArray HistoryJA, JSONArray ColorJA, int Pos, int Unit) {
			new Handler(Looper.getMainLooper()).post(() -> {
				try {
					SparseArray<String> ShowRecord = TrendShowSA.get(Pos, new SparseArray<String>());
					JSONArray MainTrendJA = new JSONArray();

					int MaxValue = 0, MinValue = 0, DataNum = 0;
					long MinTime = 0, MaxTime = 0;

					for (int i = 0; i < HistoryJA.length(); i++) {
						if (i >= ColorJA.length()) break;
						String Show = ShowRecord.get(i, "True");
						if (Show.equals("True")) {
							JSONObject JOB = HistoryJA.getJSONObject(i);
							JSONArray TrendJA = SM.JAGetter(JOB, "values");
							JSONArray TrendShowJA = new JSONArray();
							int LineLength = TrendJA.length();

							if (LineLength > DataNum) DataNum = LineLength;
							for (int j = 0; j < LineLength; j++) {
								JSONObject TrendJOB = TrendJA.getJSONObject(j);
								long Time = SM.JSONLongGetter(TrendJOB, "time");

								// The first point sets both time bounds; a point whose time is 0
								// keeps them in reset until a non-zero time arrives.
								if (MinTime == 0 || MaxTime == 0) {
									MinTime = Time;
									MaxTime = Time;
								} else if (Time < MinTime) {
									MinTime = Time;
								} else if (Time > MaxTime) {
									MaxTime = Time;
								}

								// Values are read as ints; when the key holds a boolean, the
								// fallback maps true to 1 and false to 0.
								int Value = SM.JSONIntGetter(TrendJOB, "value", SM.JSONBoolGetter(TrendJOB, "value") ? 1 : 0);
								// The first value of the first shown series seeds both bounds.
								if (MainTrendJA.length() == 0 && j == 0) {
									MaxValue = Value;
									MinValue = Value;
								} else if (Value > MaxValue) {
									MaxValue = Value;
								} else if (Value < MinValue) {
									MinValue = Value;
								}

								JSONObject NewJOB = new JSONObject();
								NewJOB.put("Time", Time);
								NewJOB.put("Value", Value);
								TrendShowJA.put(NewJOB);
							}

							JSONObject NewJOB = new JSONObject();
							NewJOB.put("TrendJA", TrendShowJA);
							NewJOB.put("ColorID", ColorJA.getString(i));
							MainTrendJA.put(NewJOB);
						}
					}

					// Widen the value range to at least 100 so flat or narrow lines stay readable
					if (MaxValue == MinValue) {
						// A flat line at 20 gives Min -30, clamped to 0, so the range is 0 to 100;
						// a flat line at -10 is not clamped and gives -60 to 40.
						int Min = MaxValue - 50;
						if (MaxValue >= 0 && Min < 0) Min = 0;
						MinValue = Min;
						MaxValue = MinValue + 100;
					} else if (MaxValue - MinValue < 100) {
						// Min 40 and max 90 give Mid 65, so the range becomes 15 to 115.
						int Mid = (MinValue + MaxValue) / 2;
						MaxValue = Mid + 50;
						MinValue = Mid - 50;
					}

					JSONObject ChartShowJOB = new JSONObject();
					ChartShowJOB.put("MainTrendJA", MainTrendJA);
					ChartShowJOB.put("Granularity", Unit);
					ChartShowJOB.put("DataNum", DataNum);
					ChartShowJOB.put("MinTime", MinTime);
					ChartShowJOB.put("MaxTime", MaxTime);
					ChartShowJOB.put("MinValue", MinValue);
					ChartShowJOB.put("MaxValue", MaxValue);
					// Charts animate only while FirstFetch is set, so periodic refreshes redraw
					// without animation.
					ChartShowJOB.put("Anim", FirstFetch ? "True" : "False");

					// A new STrend is made for each update and draws into the given chart.
					STrend HistoryTrend = new STrend(Act, LC_HT_Data);
					HistoryTrend.UpdateTrend(ChartShowJOB);
				} catch (Exception e) {
					SM.UIToast(R.string.CM_Error_UpdateView);
					SM.DebugToast("UpdateTrend", e.getMessage());
				}
			});
		}

		/**
		 * Holds one row's views from recyclerview_cs_historytrend: the name and unit texts, the
		 * chart, the two time boxes and six series buttons split over two rows.
		 */
		class SViewHolder extends RecyclerView.ViewHolder {
			private final TextView TV_HT_TrendName, TV_HT_YUnit;
			private final Button
					BT_HT_SelectTime, BT_HT_DI_A, BT_HT_DI_B, BT_HT_DI_C,
					BT_HT_DI_D, BT_HT_DI_E, BT_HT_DI_F;
			private final LineChart LC_HT_Data;
			private final EditText EDT_HT_StartTime, EDT_HT_EndTime;
			private final LinearLayout LN_HT_Main, LN_HT_DI_B;

			private SViewHolder(@NonNull View TheItemView) {
				super(TheItemView);
				TV_HT_TrendName = TheItemView.findViewById(R.id.TV_HT_TrendName);
				TV_HT_YUnit = TheItemView.findViewById(R.id.TV_HT_YUnit);
				BT_HT_SelectTime = TheItemView.findViewById(R.id.BT_HT_SelectTime);
				BT_HT_DI_A = TheItemView.findViewById(R.id.BT_HT_DI_A);
				BT_HT_DI_B = TheItemView.findViewById(R.id.BT_HT_DI_B);
				BT_HT_DI_C = TheItemView.findViewById(R.id.BT_HT_DI_C);
				BT_HT_DI_D = TheItemView.findViewById(R.id.BT_HT_DI_D);
				BT_HT_DI_E = TheItemView.findViewById(R.id.BT_HT_DI_E);
				BT_HT_DI_F = TheItemView.findViewById(R.id.BT_HT_DI_F);
				LC_HT_Data = TheItemView.findViewById(R.id.LC_HT_Data);
				EDT_HT_StartTime = TheItemView.findViewById(R.id.EDT_HT_StartTime);
				EDT_HT_EndTime = TheItemView.findViewById(R.id.EDT_HT_EndTime);
				LN_HT_Main = TheItemView.findViewById(R.id.LN_HT_Main);
				LN_HT_DI_B = TheItemView.findViewById(R.id.LN_HT_DI_B);
			}
		}
	}
}
