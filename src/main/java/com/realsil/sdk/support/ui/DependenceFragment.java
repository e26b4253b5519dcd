/*
 * Shows the libraries recorded by DependenceManager as an HTML table in a WebView. onCreateView
 * inflates the shared static web layout, keeps its WebView, then calls reload once, which formats
 * one row per library and loads the finished page.
 */
package com.realsil.sdk.support.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.realsil.sdk.core.utility.DependenceManager;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseFragment;

import java.util.Map;

public class DependenceFragment extends BaseFragment
{
	public static final String TAG = "DependenceFragment";
	public static final boolean D = true;

	private WebView mWebView;

	@SuppressWarnings("unused")
	public static DependenceFragment newInstance()
	{
		DependenceFragment fragment = new DependenceFragment();
		Bundle args = new Bundle();

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.rtk_fragment_static_web,
				container, false);
		mWebView = rootView.findViewById(R.id.webview);

		reload();
		return rootView;
	}

	/**
	 * Rows follow the iteration order of the map's values; a null or empty map still produces a
	 * page, holding an empty table.
	 */
	private void reload(){
		StringBuilder report = new StringBuilder();
		DependenceManager manager = DependenceManager.getInstance();
		Map<String, DependenceManager.DependenceLib> libMap = manager.getLibMap();
		report.append("<body><table>");
		if(null != libMap && libMap.size()>0){
			for(DependenceManager.DependenceLib lib: libMap.values()){
				// Each row fills the rtk_td_dependence_lib_item format with group id, artifact id
				// and version, in that order.
				report.append(
					getString(R.string.rtk_td_dependence_lib_item, lib.groupId,
						lib.artifactId, lib.version));
			}
		}
		report.append("</table></body>");
		mWebView.loadData(report.toString(), "text/html", "utf-8");
	}

}
