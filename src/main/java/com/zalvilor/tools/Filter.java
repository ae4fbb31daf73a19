/*
 * Text filtering for message content: it compiles image-tag, URL and [tag] emotion patterns once
 * in the singleton, strips or replaces img tags (pulling K-line type, code and image URL into a
 * MessageBean), and decorates text with clickable URL spans and emotion ImageSpans.
 * filterUrlAndEmotion runs URL spans first, then emotion spans, on the same builder. The remaining
 * helpers escape HTML, replace newlines or remove image tags from plain strings.
 */
package com.zalvilor.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;

import com.zalvilor.bean.MessageBean;
import com.zalvilor.mystock.StockApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Filter {

	private static Filter instance;
	private Pattern imagePattern;
	private Pattern urlPattern;
	private Pattern emotionPattern;

	/**
	 * init must run before any filter method, because the patterns are null until it does;
	 * getInstance runs it once on creation.
	 */
	public static Filter getInstance() {
		if (instance == null) {
			instance = new Filter();
			instance.init();
		}
		return instance;
	}

	private void init() {
		// Group 1 captures the src value inside single or double quotes.
		String image_regex = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
		imagePattern = Pattern.compile(image_regex);
		urlPattern = Pattern
				.compile(
						"http(s)?://([\\w-]+\\.)+[\\w-]+(/[\\w-./?%&=]*)?",
						Pattern.CASE_INSENSITIVE);
		emotionPattern = Pattern.compile("\\[(\\S+?)\\]");
	}

	/**
	 * 解析Html数据
	 * 
	 * @param content
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public String paserHtml(String content) {
		return String.valueOf(Html.fromHtml(content));
	}

	public void filterMessageContentImage(MessageBean message, String replaceText) {
		if(message != null) {
			// Starts at -1, and a K-line marker in the content changes it per image, so -1 after
			// the call means no K-line images were found.
			message.setkLineType(-1);
			String content = message.getContent();
			boolean hasKLine = false;
			if(content.lastIndexOf("<span class=\"kLineDiv\">") >= 0) {
				hasKLine = true;
			}
			Matcher m = imagePattern.matcher(content);
			while (m.find()) {
				if(hasKLine) {
					String url = m.group();
					int startIndex = url.indexOf("KLineType");
					int endIndex;
					if(startIndex == -1) {
						message.setkLineType(0);
					}
					else {
						// Skips the 9-letter "KLineType" plus two more characters and reads one
						// character, which is kept only if it is a digit.
						startIndex += 11;
						String kLineType = url.substring(startIndex, startIndex + 1);
						if(TextUtils.isDigitsOnly(kLineType)) {
							message.setkLineType(Integer.parseInt(kLineType));
						}
					}
					startIndex = url.indexOf("nickname");
					// Offset 10 is the 8-letter "nickname" plus two characters; the value runs to
					// the next double quote, and the text in its parentheses becomes the K-line
					// code, e.g. Foo(600000) gives 600000.
					endIndex = startIndex < 0 ? -1 : url.indexOf("\"", startIndex + 10);
					if(endIndex >= 0) {
						String nick = url.substring(startIndex + 10, endIndex);
						startIndex = nick.indexOf("(");
						endIndex = nick.indexOf(")");
						if(endIndex > startIndex) {
							message.setkLineCode(nick.substring(startIndex + 1, endIndex));
						}
					}
				}
				else {
					// When several non-K-line images match, the last one's src is kept.
					message.setImageUrl(m.group(1));
				}
				// The matcher keeps scanning the original string, so rebuilding content here does
				// not disturb iteration; String.replace swaps every identical tag.
				content = content.replace(m.group(0), replaceText);
			}
			message.setContent(paserHtml(content));
		}
	}

	/**
	 * 过滤URL和Emotion
	 * 
	 * @param text
	 * @return
	 */
	public SpannableStringBuilder filterUrlAndEmotion(String text, Context mContext) {
		SpannableStringBuilder span = new SpannableStringBuilder(text);
		span = filterURL(span, mContext);
		return filterEmotion(span, mContext);
	}

	/**
	 * 把URL分离出来，然后设置跳转后者显示Link样式
	 * 
	 * @param text
	 * @return
	 */
	public SpannableStringBuilder filterURL(SpannableStringBuilder text, Context mContext) {
		Matcher m = urlPattern.matcher(text);
		while (m.find()) {
			String hit = m.group();
			ClickableSpan urlSpan = new URLTools(mContext, hit);
			text.setSpan(urlSpan, m.start(), m.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return text;
	}
	/**
	 * 把字符串里的表情用图片替换
	 * @param text
	 * @return
	 */
	public SpannableStringBuilder filterEmotion(SpannableStringBuilder text, Context mContext) {
		Matcher m = emotionPattern.matcher(text);
		while (m.find()) {
			String tag = m.group();
			Log.e("emotionTag", tag);
			StockApplication app = (StockApplication) mContext.getApplicationContext();
			// The lookup key includes the square brackets; a result of -1 leaves the text
			// unchanged.
			int id = app.getEmotionSrcIDByTag(tag);
			if(id != -1) {
				Drawable drawable = mContext.getResources().getDrawable(id);
				// The emotion icon is 0.15 times the screen dpi, rounded, e.g. 320 dpi gives 48.5,
				// stored as 48 px square.
				drawable.setBounds(0, 0, (int) (0.15 * Constant.densityDpi + 0.5), (int) (0.15 * Constant.densityDpi + 0.5)); // 设置图片的大小

				ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
				text.setSpan(imageSpan, m.start(), m.start() + tag.length(), 
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		return text;
	}
	/**
	 * 回车符换成空格
	 * 
	 * @param str
	 * @return
	 */
	public String replaceBlank(String str) {
		String summary = "";
		if (!TextUtils.isEmpty(str)) {
			Pattern p = Pattern.compile("\n");
			Matcher m = p.matcher(str);
			summary = m.replaceAll(" ");
		}
		return summary;
	}

	/**
	 * 把HTML的一些符号挫换下来，以便模拟显示
	 * 
	 * @param content
	 * @return
	 */
	public String filterHtml(String content) {
		String filterContent = "";
		if (TextUtils.isEmpty(content))
			return "";
		else
			filterContent = content.replaceAll("<", "&lt;").replaceAll(">",
					"&gt;").replaceAll("\n", "<br>");

		return filterContent;
	}

	/**
	 * Null or empty input yields an empty string; otherwise every img tag is replaced by the given
	 * text.
	 */
	public String filterHtmlImage(String context, String replace) {
		String html;
		if (TextUtils.isEmpty(context)) {
			html = "";
		} else {
			Matcher m = imagePattern.matcher(context);
			while (m.find()) {
				context = context.replace(m.group(), replace);
			}
			html = context;
		}

		return html;
	}
}
