/*
 * Turns a ValueCallback result into a MusicFragment.loadPlaylist call. It holds the list, image,
 * two text views and progress bar fixed at construction and passes them along with the delivered
 * flag.
 */
package com.oe.platform.android.monitor;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ws.utils.ValueCallback;

import com.oe.platform.android.widget.CircleProgressBar;
import com.oe.platform.android.widget.TImageView;

public final class DeviceStatusCallback implements ValueCallback {
  private final MusicFragment fragment;
  private final RecyclerView recyclerView;
  private final TImageView imageView;
  private final TextView firstText;
  private final TextView secondText;
  private final CircleProgressBar progressBar;

  public DeviceStatusCallback(MusicFragment fragment, RecyclerView recyclerView, TImageView imageView, TextView firstText, TextView secondText, CircleProgressBar progressBar) {
    this.fragment = fragment;
    this.recyclerView = recyclerView;
    this.imageView = imageView;
    this.firstText = firstText;
    this.secondText = secondText;
    this.progressBar = progressBar;
  }

  @Override
  public final void onValue(Object obj) {
    // The delivered value is cast to Boolean, so any other type throws ClassCastException here.
    this.fragment.loadPlaylist(this.recyclerView, this.imageView, this.firstText, this.secondText, this.progressBar, (Boolean) obj);
  }
}
