package com.velrotor.template.evaluator;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the {{name}} placeholders of a template. A value is inserted as is (it may hold HTML);
 * a placeholder without a value is left empty.
 */
public final class TemplateEvaluator {

  /**
   * Spaces inside the braces are allowed, and names take letters, digits, _ and dots: "{{
   * article.title }}" looks up "article.title".
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([\\w.]+)\\s*\\}\\}");

  private TemplateEvaluator() {
  }

  public static String evaluate(String template, Map<String, String> values) {
    final Matcher matcher = PLACEHOLDER.matcher(template);
    final StringBuffer out = new StringBuffer(template.length());
    while (matcher.find()) {
      final String value = values.get(matcher.group(1));
      // quoteReplacement keeps a $ or \ in a value literal; otherwise "$5" would be read as a
      // group reference.
      matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : ""));
    }
    matcher.appendTail(out);
    return out.toString();
  }
}
