/*
 * Hands out ARGB_8888 bitmaps wrapped in BitmapHolder and takes them back for reuse, keyed by a
 * positive fixed height. Requests with a fixed height of 0 or less get a fresh bitmap, and release
 * recycles it. One-time requests use a single exact slot per height. Other requests pick from a
 * soft-referenced list per height, capped by setMaxCount. findOrCreate marks a holder active when
 * handing it out, and release returns it through addToPool marked inactive. Pool state is static
 * and shared, and every change to it runs under the class lock.
 */
package com.valsano.perfectplayer.util;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class BitmapPool {

	/**
	 * Cap on pooled entries per fixed height. An unset height reads as 0, so addToPool never
	 * appends for it and can only replace existing entries.
	 */
	private static SparseIntArray maxCountBySize = new SparseIntArray();
	/**
	 * Reusable holders per fixed height, held softly so the runtime may clear them; cleared
	 * references are pruned in findOrCreate.
	 */
	private static SparseArray<ArrayList<SoftReference<BitmapHolder>>> pooledBySize = new SparseArray<ArrayList<SoftReference<BitmapHolder>>>();
	/**
	 * At most one holder per fixed height, for holders that report isRecyclable; one-time requests
	 * look here.
	 */
	private static SparseArray<BitmapHolder> exactBySize = new SparseArray<BitmapHolder>();

	/**
	 * Nonpositive sizes become 1, so a width of 0 yields a 1-pixel-wide bitmap. This path takes no
	 * lock and touches no pool state.
	 */
	public static BitmapHolder obtain(int fixedHeight, boolean oneTime, int bmpWidth, int bmpHeight, int t) {
		bmpWidth = bmpWidth > 0 ? bmpWidth : 1;
		bmpHeight = bmpHeight > 0 ? bmpHeight : 1;
		t = t > 0 ? t : 1;

		if (fixedHeight <= 0) {
			return new BitmapHolder(Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888), t, fixedHeight, false, 0, 0);
		} else {
			return findOrCreate(fixedHeight, oneTime, bmpWidth, bmpHeight, t);
		}
	}

	/**
	 * Recycles every pooled and exact holder, including ones still marked active, and forgets all
	 * per-height caps.
	 */
	public static void clearAll() {
		synchronized (BitmapPool.class) {
			maxCountBySize.clear();
			int i;
			for (i = 0; i < pooledBySize.size(); i++) {
				ArrayList<SoftReference<BitmapHolder>> refs = pooledBySize.valueAt(i);
				for (SoftReference<BitmapHolder> ref : refs) {
					BitmapHolder bm = ref.get();
					if (bm != null) {
						bm.recycle();
					}
				}
			}
			pooledBySize.clear();
			for (i = 0; i < exactBySize.size(); i++) {
				exactBySize.valueAt(i).recycle();
			}
			exactBySize.clear();
		}
	}

	public static void setMaxCount(int fixedHeight, int count) {
		synchronized (BitmapPool.class) {
			maxCountBySize.put(fixedHeight, count);
		}
	}

	/**
	 * Holders with a positive fixed height go back to the pool marked inactive; all others are
	 * recycled at once.
	 */
	public static void release(BitmapHolder holder) {
		if (holder.getFixedHeight() > 0) {
			releaseSynchronized(holder);
		} else {
			holder.recycle();
		}
	}

	/**
	 * Both callers hold the class lock. activeRelease is true when registering a freshly created
	 * holder, so that holder is never recycled here.
	 */
	private static void addToPool(BitmapHolder holder, boolean activeRelease) {
		holder.setActive(activeRelease);
		if (holder.isRecyclable()) {
			BitmapHolder valid = exactBySize.get(holder.getFixedHeight());
			// The stored holder is kept when it is at least as wide and exactly as tall; a
			// different holder released passively is then recycled instead.
			if (valid != null && valid.measureWidth() >= holder.measureWidth() && valid.measureHeight() == holder.measureHeight()) {
				if (valid != holder && !activeRelease) {
					holder.recycle();
				}
				return;
			}
			// An active displaced holder is not recycled because its user may still be drawing
			// into it.
			if (valid != null && !valid.isActive()) {
				valid.recycle();
			}
			exactBySize.put(holder.getFixedHeight(), holder);
			return;
		}

		ArrayList<SoftReference<BitmapHolder>> pooled = pooledBySize.get(holder.getFixedHeight());
		if (pooled == null) {
			pooled = new ArrayList<SoftReference<BitmapHolder>>();
			pooledBySize.put(holder.getFixedHeight(), pooled);
		} else {
			// Identity check, so releasing the same holder twice does not add a second reference.
			for (SoftReference<BitmapHolder> ref : pooled) {
				if (holder == ref.get()) {
					return;
				}
			}
		}

		// With a cap of 3, two entries lead to an append; at three the replacement search below
		// runs.
		boolean needAppend = pooled.size() < maxCountBySize.get(holder.getFixedHeight());
		if (needAppend) {
			pooled.add(new SoftReference<BitmapHolder>(holder));
		} else {
			// Pool is full: replace an inactive entry of another height, or else the
			// inactive entry of the same height whose width falls short by the least.
			int minWidthExceedPos = -1;
			int minWidthExceedDelta = -1;
			int inactivePos = -1;
			int sameSizePos = -1;
			for (int i = 0; i < pooled.size(); i++) {
				SoftReference<BitmapHolder> ref = pooled.get(i);
				BitmapHolder substMe = ref.get();
				if (substMe != null && !substMe.isActive()) {
					if (substMe.measureHeight() != holder.measureHeight()) {
						inactivePos = i;
						break;
					} else if (substMe.measureWidth() != holder.measureWidth()) {
						if (substMe.measureWidth() < holder.measureWidth()) {
							int delta = holder.measureWidth() - substMe.measureWidth();
							if (minWidthExceedDelta == -1 || delta < minWidthExceedDelta) {
								minWidthExceedDelta = delta;
								minWidthExceedPos = i;
							}
						}
					} else {
						sameSizePos = i;
						break;
					}
				}
			}
			if (inactivePos >= 0) {
				BitmapHolder substMe = pooled.get(inactivePos).get();
				if (substMe != null) {
					substMe.recycle();
				}
				pooled.set(inactivePos, new SoftReference<BitmapHolder>(holder));
			} else if (sameSizePos >= 0) {
				// An equal inactive bitmap is already pooled
				if (!activeRelease) {
					holder.recycle();
				}
			} else if (minWidthExceedPos >= 0) {
				BitmapHolder substMe = pooled.get(minWidthExceedPos).get();
				if (substMe != null) {
					substMe.recycle();
				}
				pooled.set(minWidthExceedPos, new SoftReference<BitmapHolder>(holder));
			} else if (!activeRelease) {
				holder.recycle();
			}
		}
	}

	private static synchronized BitmapHolder findOrCreate(int fixedHeight, boolean oneTime, int bmpWidth, int bmpHeight, int t) {
		if (oneTime) {
			// One-time reuse needs an inactive holder at least as wide and exactly as tall;
			// otherwise a new bitmap is created below.
			BitmapHolder existed = exactBySize.get(fixedHeight);
			if (existed != null) {
				if (!existed.hasBitmap()) {
					exactBySize.remove(fixedHeight);
				} else if (!existed.isActive() && existed.measureWidth() >= bmpWidth && existed.measureHeight() == bmpHeight) {
					existed.setActive(true);
					existed.setTargetWidth(t);
					existed.eraseBitmap();
					return existed;
				}
			}
		} else {
			ArrayList<SoftReference<BitmapHolder>> pooled = pooledBySize.get(fixedHeight);
			if (pooled != null) {
				// Walks backwards so remove(i) skips nothing. Inactive or cleared entries are
				// dropped unless they match the height and are wide enough or accepted by
				// adjustScale.
				for (int i = pooled.size() - 1; i >= 0; i--) {
					SoftReference<BitmapHolder> ref = pooled.get(i);
					BitmapHolder bm = ref.get();
					if (bm == null || !bm.isActive()) {
						if (bm != null && bm.hasBitmap() && bm.measureHeight() == bmpHeight && (bm.measureWidth() >= bmpWidth || bm.adjustScale(bmpWidth))) {
							continue;
						}
						if (bm != null) {
							bm.recycle();
						}
						pooled.remove(i);
					}
				}
				// Picks the inactive entry with the smallest nonnegative width excess. For a
				// request 100 wide, entries 120 and 105 give deltas 20 and 5, so 105 wins; a delta
				// of 0 ends the search.
				int substitutePos = -1;
				int minWidthExceedDelta = -1;
				for (int i = 0; i < pooled.size(); i++) {
					SoftReference<BitmapHolder> ref = pooled.get(i);
					BitmapHolder bm = ref.get();
					if (bm == null || bm.isActive() || bm.measureHeight() != bmpHeight) {
						continue;
					}
					int delta = bm.measureWidth() - bmpWidth;
					if (delta < 0) {
						continue;
					}
					if (minWidthExceedDelta == -1 || delta < minWidthExceedDelta) {
						minWidthExceedDelta = delta;
						substitutePos = i;
					}
					if (minWidthExceedDelta == 0) {
						break;
					}
				}
				if (substitutePos >= 0) {
					BitmapHolder bm = pooled.get(substitutePos).get();
					// If the chosen entry cannot be adjusted, it is discarded and a new bitmap is
					// made below.
					if (bm == null || !bm.hasBitmap() || !bm.adjustScale(bmpWidth)) {
						if (bm != null) {
							bm.recycle();
						}
						pooled.remove(substitutePos);
					} else {
						bm.setActive(true);
						bm.setTargetWidth(t);
						bm.eraseBitmap();
						return bm;
					}
				}
			}
		}

		// Registers the new holder as active, so its later release finds it in the pool.
		BitmapHolder holder = new BitmapHolder(Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888), t, fixedHeight, oneTime, 5, 10);
		addToPool(holder, true);
		return holder;
	}

	private static void releaseSynchronized(BitmapHolder holder) {
		synchronized (BitmapPool.class) {
			addToPool(holder, false);
		}
	}
}
