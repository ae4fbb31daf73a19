/*
 * A TextView that wraps its rich text itself. setXRText gathers the spans already in the text and
 * adds image spans for bracketed emotion tags, plus clickable spans for URLs, #topic# and @user,
 * then sorts them by start. The next onDraw rebuilds the text into a SpannableStringBuilder,
 * measuring with the view's own paint and inserting '\n' wherever a line would overflow. A
 * clickable span that does not fit is split across lines, with CloneClickableSpan on the first
 * part. The result is passed to setText, and drawText is set so later draws fall through to normal
 * TextView drawing. LocalLinkMovementMethod highlights a touched link, fires it on release, and
 * sets linkHit, which onTouchEvent returns.
 */
package com.zalvilor.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalvilor.mystock.R;
import com.zalvilor.mystock.StockApplication;
import com.zalvilor.tools.AtSpan;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.TopicSpan;
import com.zalvilor.tools.URLTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class XRTextView extends TextView {

	private String TAG="XRTextView";

	// 上下文对象
	private Context mContext;

	// 是否已经绘制文本
	private boolean drawText;
	// 表情正则表达式
	private Pattern emotionPattern;
	// url正则表达式
	private Pattern urlPattern;
	// 主题正则表达式
	private Pattern topicPattern;
	// 提及用户正则表达式
	private Pattern atPattern;
	// span对象集合，按照开始位置排序
	private List<SpanObject> spanList;

	/**
	 * The view's own TextPaint, used for every width so that measured and drawn text agree.
	 */
	private Paint paint;
	// 点击后高亮背景色
	private static int highLightBackground;
	/**
	 * The unwrapped text last passed to setXRText; onDraw replaces the displayed text, but this
	 * keeps the original for later comparisons and relayout.
	 */
	private CharSequence cs;
	// span字体参数
	private Paint.FontMetricsInt mSpanFmInt;
	// 最大行数
	private int maxLine;

	/**
	 * Never changed in the shown code, so onTouchEvent always returns linkHit.
	 */
	private boolean dontConsumeNonUrlClicks = true;
	/**
	 * Reset at the start of each onTouchEvent and set by LocalLinkMovementMethod when a down or up
	 * event lands on a ClickableSpan.
	 */
	private boolean linkHit;

	/**
	 * @param context
	 */
	public XRTextView(Context context) {
		super(context);
		mContext = context;
		// This constructor involves no XML inflation, so it runs the setup itself to compile the
		// patterns and create spanList.
		onFinishInflate();
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public XRTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public XRTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The reluctant quantifier makes "[a][b]" yield two matches rather than one spanning both.
		emotionPattern = Pattern.compile("\\[(\\S+?)\\]");
		urlPattern = Pattern.compile(
				"http(s)?://([\\w-]+\\.)+[\\w-]+(/[\\w-./?%&=]*)?",
				Pattern.CASE_INSENSITIVE);

		// Matches text between two '#' with no '#' inside; in "#a#b#" only "#a#" matches, and
		// scanning resumes after it.
		topicPattern = Pattern.compile("#[^#]+#");

		// An '@' followed by CJK ideographs, word characters or hyphens.
		atPattern = Pattern.compile("@[\\u4e00-\\u9fa5\\w\\-]+");

		paint = getPaint();
		spanList = new ArrayList<SpanObject>();
		mSpanFmInt = new Paint.FontMetricsInt();

		// 设置点击后无背景色，自己设置点击后高亮背景色
		setHighlightColor(0);
		// Static so that the static LocalLinkMovementMethod can read it; each inflated instance
		// rewrites the same shared value.
		highLightBackground = getResources().getColor(
				R.color.high_light_background_press);

	}

	@Override
	public boolean hasFocusable() {
		// Always reports no focusable content, whatever movement method or clickable spans are
		// set.
		return false;
	}

	/**
	 * 外部设置文本内容
	 * 
	 * @param text
	 */
	public void setXRText(CharSequence text) {
		// Empty or null text sets drawText so onDraw skips the custom wrapping and draws the
		// cleared text normally.
		if (TextUtils.isEmpty(text)) {
			drawText = true;
			cs = null;
			setText("");
		} else {

			// Text equal to the current one is not reparsed and keeps its wrapped layout, since
			// drawText stays as it is.
			if (!text.equals(cs)) {
				drawText = false;
				cs = text;

				// 首先将原有span全部加入到spanList中
				spanList.clear();
				// Spans already in cs are kept. The filters below skip matches that overlap them,
				// and the topic and @ filters also skip matches that overlap spans already collected.
				if (cs instanceof Spannable) {
					Spannable spannable = (Spannable) cs;
					CharacterStyle[] spans = spannable.getSpans(0,
							spannable.length(), CharacterStyle.class);
					for (CharacterStyle charactor : spans) {
						SpanObject span = new SpanObject(charactor,
								spannable.getSpanStart(charactor),
								spannable.getSpanEnd(charactor));
						spanList.add(span);
					}
				}

				// 过滤表情
				filterEmotion(cs);
				// 过滤URL
				filterURL(cs);
				// 过滤主题
				filterTopic(cs);

				// 过滤提及用户
				filterAtUser(cs);

				// onDraw consumes spanList left to right alongside the text, so it must be ordered
				// by start offset.
				Collections.sort(spanList, new spanComparator());

			}
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Runs once per new text: it builds the wrapped content, calls setText, and returns
		// without drawing. The redraw that setText triggers then reaches super.onDraw because
		// drawText is true.
		if (!drawText && !TextUtils.isEmpty(cs)) {
			// 可展示文本宽度
			int viewWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
			// 当前行已经绘制文本的宽度
			float drawedWdith = 0;
			// 如果spanList为空，说明没有span，则全绘制
			int spanStartIndex = cs.length();
			if (!spanList.isEmpty()) {
				spanStartIndex = spanList.get(0).start;
			}
			// -1 means no line limit; getMaxLines is read only above SDK 15. Each inserted '\n'
			// counts down, e.g. with maxLines 3 the third newline reaches 0 and stops the layout.
			maxLine = -1;
			if (Constant.sdkVersion > 15) {
				maxLine = getMaxLines();
			}

			SpannableStringBuilder content = new SpannableStringBuilder();
			// 当前开始处理的span下标
			int spanIndex = 0;
			for (int i = 0; i < cs.length(); i++) {
				// 首先判断该字符是否属于spanIndex所认定的范围
				if (i < spanStartIndex) {
					// 单独绘制文字
					// 首先计算一下宽度情况，如果能够整行显示
					float textWidth = paint.measureText(cs,
							i, spanStartIndex);
					// The plain run up to the next span does not fit on the current line, so it is
					// broken up character by character.
					if ((textWidth + drawedWdith) > viewWidth) {
						// 如果不能一行内显示
						// 首先绘制第一个字符是否能够显示完全，不能的话换行
						float charWidth = paint.measureText(String.valueOf(cs
								.charAt(i)));
						// Not even one character fits, so a new line is started with this
						// character.
						if ((viewWidth - drawedWdith) < charWidth) {
							// 换行并绘制该字符
							content.append('\n');
							// 保证行数属性值满足条件
							if (maxLine != -1) {
								maxLine--;
								if (maxLine <= 0) {
									break;
								}
							}

							drawedWdith = charWidth;
							content.append(cs.charAt(i));
							continue;
						} else {
							// 不需要换行，观察能绘多少字符
							int insertCount = (int) ((viewWidth - drawedWdith) / charWidth);
							if ((i + insertCount) > cs.length() - 1) {
								insertCount = cs.length() - 1 - i;
							}
							for (int m = i + insertCount; m > i; m--) {
								float width = paint.measureText(cs, i, m);
								// 获取这几个字符能绘的宽度
								if ((drawedWdith + width) <= viewWidth) {
									content.append(cs.subSequence(i, m));
									// A prefix shorter than the estimate means the line is full,
									// so a newline follows and the width resets; if the whole
									// estimate fit, the line stays open with the width added.
									if (m != (i + insertCount)) {
										content.append("\n");
										if (maxLine != -1) {
											maxLine--;
											if (maxLine <= 0) {
												i = cs.length();
												break;
											}
										}
										drawedWdith = 0;
									} else {
										drawedWdith += width;
									}
									// index挪到m - 1处
									i = m - 1;
									break;
								}
							}
							continue;
						}
					} else {
						// The whole run fits, so it is copied at once and i jumps to just before
						// the span.
						content.append(cs.subSequence(i, spanStartIndex));
						drawedWdith += textWidth;
						// 将i挪到新的位置，再挪一次就到新路段
						i = spanStartIndex - 1;
					}

				} else {
					// 处理spanIndex的span
					SpanObject spanObject = spanList.get(spanIndex);
					// 首先判断是表情还是URL
					if (spanObject.span instanceof DynamicDrawableSpan) {
						// 设置span,将span与文字分开进行处理
						// 保存演示宽度
						DynamicDrawableSpan drawableSpan = (DynamicDrawableSpan) spanObject.span;
						// A drawable span is never split; when its width overflows, it moves whole
						// onto a new line.
						float spanWidth = drawableSpan.getSize(paint, cs,
								spanObject.start, spanObject.end, mSpanFmInt);
						if ((drawedWdith + spanWidth) > viewWidth) {
							// 如果这个span的宽度绘制不下去了，则换行
							content.append('\n');
							// 保证行数属性值满足条件
							if (maxLine != -1) {
								maxLine--;
								if (maxLine <= 0) {
									break;
								}
							}

							drawedWdith = spanWidth;
						} else {
							drawedWdith += spanWidth;
						}

						// 然后添加span或url对应的字符
						int spanStart = content.length();
						content.append(cs.subSequence(spanObject.start,
								spanObject.end));
						// EXCLUSIVE_EXCLUSIVE keeps text appended later from extending the span.
						content.setSpan(drawableSpan, spanStart,
								content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					} else if (spanObject.span instanceof ClickableSpan) {
						// 端拆span,需要生产新的span
						ClickableSpan clickableSpan = (ClickableSpan) spanObject.span;
						float fontWidth = paint.measureText(cs,
								spanObject.start, spanObject.end);

						if ((fontWidth + drawedWdith) > viewWidth) {
							// 查一查哪里开始换行
							int brokenIndex = spanObject.start;
							// Finds the last index that still fits. E.g. with 30px left and 10px
							// characters, the prefix of 3 measures 30 and the prefix of 4 measures
							// 40, so brokenIndex is start+3: three characters stay on this line
							// and the rest go to the next.
							for (int m = spanObject.start + 1; m <= spanObject.end; m++) {
								float textWidth = paint.measureText(cs,
										spanObject.start, m);
								if ((drawedWdith + textWidth) > viewWidth) {
									// 注意，m的值不能超出去，应该为m - 1
									brokenIndex = m - 1;
									break;
								}
							}
							if (spanObject.start <= brokenIndex) {
								// setSpan on a span object that is already attached moves it, so
								// the first part gets a delegating copy and the tail keeps the
								// original.
								CloneClickableSpan cloneSpan = new CloneClickableSpan(
										clickableSpan);
								int spanStart = content.length();
								content.append(cs, spanObject.start,
										brokenIndex);
								content.setSpan(cloneSpan, spanStart,
										content.length(),
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

								drawedWdith += paint.measureText(cs,
										spanObject.start, brokenIndex);
							}

							if (brokenIndex < spanObject.end) {
								content.append('\n');
								// 保证行数属性值满足条件
								if (maxLine != -1) {
									maxLine--;
									if (maxLine <= 0) {
										break;
									}
								}

								int spanStart = content.length();
								content.append(cs, brokenIndex, spanObject.end);
								content.setSpan(clickableSpan, spanStart,
										content.length(),
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								// The new line starts out holding only the tail of the span.
								drawedWdith = paint.measureText(cs,
										brokenIndex, spanObject.end);
							}

						} else {
							int spanStart = content.length();
							content.append(cs, spanObject.start, spanObject.end);
							content.setSpan(clickableSpan, spanStart,
									content.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

							drawedWdith += fontWidth;
						}
					} else {
						// Other styles that came with the text are copied unchanged and are never
						// split across lines.
						int spanStart = content.length();
						content.append(cs, spanObject.start, spanObject.end);
						content.setSpan(spanObject.span, spanStart,
								content.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						drawedWdith += paint.measureText(cs,
								spanObject.start, spanObject.end);
					}
					spanIndex++;
					// i lands on end-1 so the loop's increment resumes right after the span.
					i = spanObject.end - 1;
					if (spanIndex < spanList.size()) {
						spanStartIndex = spanList.get(spanIndex).start;
					} else {
						spanStartIndex = cs.length();
					}

				}

			}

			// Only the displayed text is replaced; cs keeps the unwrapped original.
			setText(content);
			drawText = true;
			return;
		}
		super.onDraw(canvas);
	}

	/**
	 * 过滤表情
	 * 
	 * @param cs
	 *            文本内容
	 */
	private void filterEmotion(CharSequence cs) {
		// 所有表情
		Matcher m = emotionPattern.matcher(cs);

		while (m.find()) {
			String tag = m.group();
			// 获取表情对应的图像ID
			int id = ((StockApplication) mContext.getApplicationContext())
					.getEmotionSrcIDByTag(tag);
			// -1 from the lookup means the tag is not a known emotion, and the bracketed text
			// stays plain.
			if (id != -1) {
				Drawable drawable = mContext.getResources().getDrawable(id);
				// A square side of 0.15 × densityDpi rounded; e.g. 320 dpi gives 48.5, truncated
				// to 48px.
				drawable.setBounds(0, 0,
						(int) ((0.15 * Constant.densityDpi) + 0.5),
						(int) ((0.15 * Constant.densityDpi) + 0.5));

				ImageSpan imageSpan = new ImageSpan(drawable,
						ImageSpan.ALIGN_BASELINE);
				SpanObject spanObject = new SpanObject(imageSpan, m.start(),
						m.end());
				// 将spanObject加入到队列中
				spanList.add(spanObject);
			}
		}
	}

	/**
	 * 过滤URL
	 * 
	 * @param cs
	 *            文本内容
	 */
	private void filterURL(CharSequence cs) {
		Spannable content = new SpannableStringBuilder(cs);
		Matcher m = urlPattern.matcher(cs);
		// 查看当前获取的URL是否已经被Span替换了，只有未替换的才需要高亮显示
		while (m.find()) {

			if (content.getSpans(m.start(), m.end(), CharacterStyle.class) != null
					&& content.getSpans(m.start(), m.end(),
							CharacterStyle.class).length != 0) {
				// 已经被替换的不处理
				continue;
			}

			String hit = m.group();
			// URLTools is the ClickableSpan for the matched URL and receives the URL text itself.
			ClickableSpan urlSpan = new URLTools(mContext, hit);
			SpanObject spanObject = new SpanObject(urlSpan, m.start(), m.end());
			spanList.add(spanObject);
		}
	}

	/**
	 * 过滤主题
	 * 
	 * @param cs
	 *            文本内容
	 */
	private void filterTopic(CharSequence cs) {

		Spannable content = new SpannableStringBuilder(cs);
		// 所有话题
		Matcher m = topicPattern.matcher(cs);

		while (m.find()) {

			if (content.getSpans(m.start(), m.end(), CharacterStyle.class) != null
					&& content.getSpans(m.start(), m.end(),
							CharacterStyle.class).length != 0) {
				// 已经被替换的不处理
				continue;
			}

			if (overlapsSpanList(m.start(), m.end())) {
				continue;
			}
			String matcherContent = m.group();
			// The topic name drops both '#', e.g. "#abc#" gives "abc".
			int startIndex = matcherContent.indexOf("#") + 1;
			int endIndex = matcherContent.lastIndexOf("#");
			if (startIndex < endIndex) {
				String topicNmae = m.group()
						.substring(startIndex, endIndex);

				ClickableSpan topicSpan = new TopicSpan(mContext, topicNmae);
				SpanObject spanObject = new SpanObject(topicSpan, m.start(),
						m.end());
				// 将spanObject加入到队列中
				spanList.add(spanObject);
			}
		}
	}

	/**
	 * 过滤@用户
	 * 
	 * @param cs
	 *            文本内容
	 */
	private void filterAtUser(CharSequence cs) {

		Spannable content = new SpannableStringBuilder(cs);
		// 所有提及用户
		Matcher m = atPattern.matcher(cs);

		while (m.find()) {

			if (content.getSpans(m.start(), m.end(), CharacterStyle.class) != null
					&& content.getSpans(m.start(), m.end(),
							CharacterStyle.class).length != 0) {
				// 已经被替换的不处理
				continue;
			}

			if (overlapsSpanList(m.start(), m.end())) {
				continue;
			}
			String matcherContent = m.group();
			// The nickname drops the leading '@', e.g. "@abc" gives "abc".
			int startIndex = 1;
			int endIndex = matcherContent.length();
			if (startIndex < endIndex) {
				String nick = m.group().substring(startIndex,
						endIndex);
				ClickableSpan topicSpan = new AtSpan(mContext, nick);
				SpanObject spanObject = new SpanObject(topicSpan, m.start(),
						m.end());
				// 将spanObject加入到队列中
				spanList.add(spanObject);
			}
		}
	}

	private boolean overlapsSpanList(int start, int end) {
		for (SpanObject o : spanList) {
			// Half-open ranges: [2,5) and [5,8) do not overlap, while [2,5) and [4,6) do.
			if (o.start < end && start < o.end) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 给整段文字添加自动换行符
	 * 
	 * @param context
	 */
	private SpannableStringBuilder setBreakPoint(
			SpannableStringBuilder context) {
		SpannableStringBuilder result;
		if (TextUtils.isEmpty(context)) {
			result = new SpannableStringBuilder();
		} else {
			// 可展示文本宽度
			int textShowWidth = getMeasuredWidth();
			// A zero width, as before measurement, returns the input object unchanged.
			if (textShowWidth == 0) {
				// 如果获取不到宽度，则直接使用原始数据
				result = context;
			} else {

				// 获取文本宽度
				float textWidth = paint.measureText(String
						.valueOf(context));
				if (textWidth <= textShowWidth) {
					// 如果所有文字能一行显示，不处理
					result = context;

				} else {
					// 开始循环进行处理
					int length = context.length();
					int start = 0;
					int end = start + 1;
					result = new SpannableStringBuilder();
					// Scans end forward, copying segments that end in an existing '\n'. When
					// [start,end) grows wider than the view, it emits [start,end-1) plus '\n' and
					// restarts at end-1.
					while (start < length) {
						if (end > length - 1) {
							result.append(context.subSequence(start, length));
							break;
						}
						if (context.charAt(end) == '\n') {
							result.append(context.subSequence(start, end + 1));
							start = end + 1;
							end = start + 1;
						} else if (paint.measureText(context, start, end) > textShowWidth) {
							result.append(context.subSequence(start, end - 1))
									.append('\n');
							start = end - 1;
							end = start + 1;
						} else {
							end++;
						}
					}

				}
			}

		}
		return result;
	}

	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Cleared before super so that only this event's movement-method call can set it.
		linkHit = false;
		boolean res = super.onTouchEvent(event);

		if (dontConsumeNonUrlClicks)
			return linkHit;
		return res;

	}

	/**
	 * @category LocalLinkMovmentMethod
	 * @description 自定义MovementMethod.实现点击后高亮背景色
	 */
	public static class LocalLinkMovementMethod extends LinkMovementMethod {

		private static LocalLinkMovementMethod sInstance;

		/**
		 * One lazily created instance is shared by every widget, so mClickSpan holds the pressed
		 * span across all of them.
		 */
		public static LocalLinkMovementMethod getInstance() {
			if (sInstance == null)
				sInstance = new LocalLinkMovementMethod();

			return sInstance;
		}

		private ClickableSpan mClickSpan;

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer,
				MotionEvent event) {

			if (widget instanceof XRTextView) {
				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| MotionEvent.ACTION_UP == event.getAction()) {

					// 判断是否URL区域点击事件
					ClickableSpan selectedSpan = getClickableSpan(widget,
							buffer, event);
					if (selectedSpan != null)
						((XRTextView) widget).linkHit = true;
				}
			}

			int action = event.getAction();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mClickSpan = getClickableSpan(widget, buffer, event);
				if (mClickSpan != null) {
					// The highlight is a BackgroundColorSpan over the pressed span. Release,
					// cancel and moving off the span each lay a color-0 BackgroundColorSpan over
					// the same range.
					buffer.setSpan(new BackgroundColorSpan(highLightBackground),
							buffer.getSpanStart(mClickSpan),
							buffer.getSpanEnd(mClickSpan),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					Selection.setSelection(buffer,
							buffer.getSpanStart(mClickSpan),
							buffer.getSpanEnd(mClickSpan));
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mClickSpan != null) {
					buffer.setSpan(new BackgroundColorSpan(0),
							buffer.getSpanStart(mClickSpan),
							buffer.getSpanEnd(mClickSpan),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// Fires the span pressed on down and returns without calling super for this
					// event.
					mClickSpan.onClick(widget);
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				ClickableSpan clickSpan = getClickableSpan(widget, buffer, event);
				// Moving off the pressed span drops it, so a later release fires nothing.
				if (mClickSpan != null && clickSpan != mClickSpan) {
					buffer.setSpan(new BackgroundColorSpan(0),
							buffer.getSpanStart(mClickSpan),
							buffer.getSpanEnd(mClickSpan),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mClickSpan = null;
					Selection.removeSelection(buffer);
				}
				break;
			default:
				if (null != mClickSpan) {
					buffer.setSpan(new BackgroundColorSpan(0),
							buffer.getSpanStart(mClickSpan),
							buffer.getSpanEnd(mClickSpan),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				mClickSpan = null;
				Selection.removeSelection(buffer);
				break;
			}
			return super.onTouchEvent(widget, buffer, event);

		}

		private ClickableSpan getClickableSpan(TextView widget,
				Spannable buffer, MotionEvent event) {

			ClickableSpan touchedSpan;
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Converts touch coordinates to layout space by removing padding and adding scroll,
			// then maps y to a line and x to a character offset; the first ClickableSpan covering
			// that offset wins.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			ClickableSpan[] link = buffer.getSpans(off, off,
					ClickableSpan.class);

			touchedSpan = null;
			if (link.length > 0) {
				touchedSpan = link[0];
			}
			return touchedSpan;
		}
	}

	/**
	 * @category spanObject
	 * @description 自定义SpanObject与ClickableSpan和DynamicDrawableSpan，
	 *              需要缓存SpanObject到队列，按照所在文本位置进行排序。 在drawText中再将位于范围内的文本绘制好，刷新textview
	 * 
	 */
	private class SpanObject {

		public Object span;
		public int start;
		public int end;

		/**
		 * 构造函数
		 * 
		 * @param span
		 *            被封装的span
		 * @param start
		 *            span开始位置
		 * @param end
		 *            span结束位置
		 */
		public SpanObject(Object span, int start, int end) {
			this.span = span;
			this.start = start;
			this.end = end;
		}
	}

	private class spanComparator implements Comparator<SpanObject> {

		@Override
		public int compare(SpanObject lhs, SpanObject rhs) {
			// Subtraction cannot overflow here because span offsets are non-negative.
			return lhs.start - rhs.start;
		}

	}

	/**
	 * Delegates clicks and drawing, so the first part of a split link looks and acts like the
	 * original span.
	 */
	private class CloneClickableSpan extends ClickableSpan {

		private ClickableSpan span;

		public CloneClickableSpan(ClickableSpan span) {
			this.span = span;
		}

		@Override
		public void onClick(View arg0) {
			span.onClick(arg0);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			span.updateDrawState(ds);

		}

	}
}
