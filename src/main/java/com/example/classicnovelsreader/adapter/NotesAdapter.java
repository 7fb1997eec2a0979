/*
 * Shows the notes drawer. Each row has the note's surface text coloured by its type and its gloss,
 * plus pinyin and detail lines that are hidden when empty. Text sizes derive from the body size
 * through fixed ratios, and the pinyin column is capped at a share of the row's content width. One
 * note id can be highlighted: its row gets the highlight background, and the first bind after the
 * highlight changes also plays a short slide-in fade. pulsedId tracks that fade so repeat binds
 * stay still.
 */
package com.example.classicnovelsreader.adapter;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.model.Note;

import java.util.ArrayList;
import java.util.List;

/** 释词抽屉列表。 */
public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.VH> {

  public interface OnNoteClickListener {
    void onNoteClick(Note note);
  }

  private float baseSp = 0f;
  private static final float RATIO_SURFACE = 0.95f;
  private static final float RATIO_PINYIN = 0.66f;
  private static final float RATIO_GLOSS = 0.85f;
  private static final float RATIO_DETAIL = 0.78f;
  /** 拼音列最大宽 = item 内容区的该比例，避免长拼音顶出屏 */
  private static final float PINYIN_MAX_WIDTH_RATIO = 0.4f;

  private final List<Note> notes = new ArrayList<>();
  private Typeface typeface;
  private final OnNoteClickListener listener;

  private String highlightedId; // 高亮并渐显的注 id

  private String pulsedId; // 同一条高亮只渐显一次，防反复闪

  public void setHighlightedNoteId(String id) {
    // Null-safe comparison: null to null, or an id to the same id, counts as no change and returns
    // early.
    boolean changed = (highlightedId == null) ? (id != null) : !highlightedId.equals(id);
    if (!changed) return;
    highlightedId = id;
    // Clearing pulsedId lets the newly highlighted row play its animation once.
    pulsedId = null;
    if (!notes.isEmpty()) notifyDataSetChanged();
  }

  /** 某条注 id 在列表中的位置；无则 -1 */
  public int indexOf(String noteId) {
    if (noteId == null || noteId.isEmpty()) return -1;
    for (int i = 0; i < notes.size(); i++) {
      if (noteId.equals(notes.get(i).getId())) return i;
    }
    return -1;
  }

  public NotesAdapter(OnNoteClickListener listener) {
    this.listener = listener;
  }

  /** 让抽屉跟随主文字号/字体 */
  public void applyTextAppearance(float bodySp, Typeface tf) {
    // Only a real change in size or typeface triggers a rebind; the typeface is compared by
    // identity.
    boolean sizeChanged = Float.compare(this.baseSp, bodySp) != 0;
    boolean typefaceChanged = this.typeface != tf;
    this.baseSp = bodySp;
    this.typeface = tf;
    if (!notes.isEmpty() && (sizeChanged || typefaceChanged)) {
      notifyItemRangeChanged(0, notes.size());
    }
  }

  public void submit(List<Note> list) {
    notes.clear();
    if (list != null) notes.addAll(list);
    notifyDataSetChanged();
  }

  @Override
  public VH onCreateViewHolder(ViewGroup parent, int viewType) {
    View v =
        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drawer_note, parent, false);
    return new VH(v);
  }

  @Override
  public void onBindViewHolder(VH h, int position) {
    Note n = notes.get(position);
    h.tvSurface.setText(n.getSurface());
    // Both branches set visibility, so a recycled row never keeps a hidden or shown line from its
    // previous note.
    if (n.getPinyin().isEmpty()) {
      h.tvPinyin.setVisibility(View.GONE);
    } else {
      h.tvPinyin.setVisibility(View.VISIBLE);
      h.tvPinyin.setText(n.getPinyin());
    }
    h.tvGloss.setText(n.getGloss());
    if (n.getDetail().isEmpty()) {
      h.tvDetail.setVisibility(View.GONE);
    } else {
      h.tvDetail.setVisibility(View.VISIBLE);
      h.tvDetail.setText(n.getDetail());
    }
    h.tvSurface.setTextColor(ContextCompat.getColor(h.itemView.getContext(), colorOf(n.getType())));

    // Per-holder overload; it runs on every bind, so recycled rows pick up the current size and
    // typeface.
    applyTextAppearance(h);
    applyHighlight(h, n);
    h.itemView.setOnClickListener(
        v -> {
          if (listener != null) listener.onNoteClick(n);
        });
  }

  private void applyHighlight(VH h, Note n) {
    boolean high = highlightedId != null && highlightedId.equals(n.getId());
    // The background is reset on every bind, so a recycled row drops an old highlight.
    h.itemView.setBackgroundResource(high ? R.drawable.bg_drawer_item_highlight : R.drawable.bg_drawer_item);
    // Non-highlighted rows, and the highlighted row once it has already animated, stop here.
    if (!high || n.getId().equals(pulsedId)) return;
    pulsedId = n.getId();
    // The start offset is -14dp converted to pixels; density 3 gives -42px, eased back to 0 while
    // alpha rises from 0.3 to 1 over 220ms.
    float d = h.itemView.getResources().getDisplayMetrics().density;
    h.itemView.setTranslationX(-14f * d);
    h.itemView.setAlpha(0.3f);
    h.itemView.animate()
            .translationX(0f)
            .alpha(1f)
            .setDuration(220)
            .setInterpolator(new DecelerateInterpolator(1.6f))
            .start();
  }

  private void applyTextAppearance(VH h) {
    float s = baseSp;
    // Example: a 20sp body gives surface 19sp, pinyin 13.2sp, gloss 17sp and detail 15.6sp; a base
    // of 0 keeps the layout sizes.
    if (s > 0f) {
      setSize(h.tvSurface, s * RATIO_SURFACE);
      setSize(h.tvPinyin, s * RATIO_PINYIN);
      setSize(h.tvGloss, s * RATIO_GLOSS);
      setSize(h.tvDetail, s * RATIO_DETAIL);
    }
    if (typeface != null) {
      // Surface text is drawn bold; pinyin keeps its layout typeface.
      h.tvSurface.setTypeface(typeface, Typeface.BOLD);
      h.tvGloss.setTypeface(typeface);
      h.tvDetail.setTypeface(typeface);
    }
    applyPinyinMaxWidth(h);
  }

  /**
   * 拼音列宽度 = item 内可用宽 × PINYIN_MAX_WIDTH_RATIO。bindViewHolder
   * 时 itemView 可能尚未 layout，width==0 则 post 补算一次。
   */
  private void applyPinyinMaxWidth(VH h) {
    final View item = h.itemView;
    int itemW = item.getWidth();
    // Before layout the width is 0, so the work is retried once in a post; if the width is still 0
    // then, it gives up.
    if (itemW <= 0) {
      item.post(
              () -> {
                if (item.getWidth() > 0) applyPinyinMaxWidth(h);
              });
      return;
    }
    int contentW = itemW - item.getPaddingLeft() - item.getPaddingRight();
    if (contentW <= 0) return;
    // Example: a 1080px row with 40px padding on each side has 1000px of content, so pinyin may
    // take at most 400px.
    h.tvPinyin.setMaxWidth((int) (contentW * PINYIN_MAX_WIDTH_RATIO));
  }

  private static void setSize(TextView tv, float sp) {
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
  }

  private static int colorOf(String type) {
    // A null or unknown type falls back to the word colour; person shares the phrase colour.
    if (type == null) return R.color.note_word;
    switch (type) {
      case "char":
        return R.color.note_char;
      case "phrase":
        return R.color.note_phrase;
      case "sentence":
        return R.color.note_sentence;
      case "allusion":
        return R.color.note_allusion;
      case "person":
        return R.color.note_phrase;
      case "word":
      default:
        return R.color.note_word;
    }
  }

  @Override
  public int getItemCount() {
    return notes.size();
  }

  static class VH extends RecyclerView.ViewHolder {
    final TextView tvSurface;
    final TextView tvPinyin;
    final TextView tvGloss;
    final TextView tvDetail;

    VH(View itemView) {
      super(itemView);
      tvSurface = itemView.findViewById(R.id.tvNoteSurface);
      tvPinyin = itemView.findViewById(R.id.tvNotePinyin);
      tvGloss = itemView.findViewById(R.id.tvNoteGloss);
      tvDetail = itemView.findViewById(R.id.tvNoteDetail);
    }
  }
}
