/*
 * Parses one textual evaluator rule and tests articles against it for TemplateSet.computeScore. A
 * rule has an optional "optional" prefix, a function name or a bracketed index such as "[0]", a
 * parenthesized part holding an optional integer parameter and a list of comparisons, and an
 * optional boost after the closing parenthesis, e.g. "optional atleast(2, images.count>0)1.5".
 * Parsing happens once in the constructor and fills function, parameter, boost and expressions.
 * matches then evaluates those expressions against one article, and all fields travel through the
 * Parcelable methods unchanged.
 */
package com.velrotor.reader.model.content.templatepackage;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.model.content.Article;

import java.util.ArrayList;

public class TemplateSetEvaluator implements Parcelable {
    private static final String TAG = TemplateSetEvaluator.class.getSimpleName();

    /**
     * Set by the "optional" prefix; computeScore skips a failing optional rule instead of
     * rejecting the set.
     */
    private boolean optional = false;
    private String function;
    /**
     * Either the number inside "[n]" or the number before the comma inside the parentheses; 0 when
     * neither is present or parses.
     */
    private int parameter;
    /**
     * Kept as text and parsed on each getBoost call; "1.0" when nothing follows the closing
     * parenthesis.
     */
    private String boost;
    private ArrayList<TemplateSetEvaluatorExpression> expressions;

    private void parseEvaluator(String string) {
        if (string.startsWith("optional")) {
            // Drops the eight characters of "optional" and the spaces after it.
            string = string.substring(8).trim();
            optional = true;
        }

        String [] functionSpitter = string.split("\\(");
        String expressionsString = null;

        if (functionSpitter.length > 0) {
            function = functionSpitter[0].trim();

            // A bracketed head such as "[2]" becomes function "index" with parameter 2; a
            // non-numeric index is logged and leaves parameter at 0.
            if (function.startsWith("[") && function.endsWith("]")) {
                try {
                    parameter = Integer.parseInt(function.substring(1, function.length() - 1));
                } catch (NumberFormatException exception) {
                    L.error(TAG, "Unable to parse mapper parameter", exception);
                }
                function = "index";
            }
        }

        if (functionSpitter.length > 1) {
            String [] parameterSplitter = functionSpitter[1].split("\\)");
            // With a comma, the text before it is the parameter and the text after it is the
            // expression list, so "2, priority=1" gives 2 and "priority=1"; any further
            // comma-separated piece is ignored.
            String [] splitter = parameterSplitter[0].split(",");
            if (splitter.length > 1) {
                try {
                    parameter = Integer.parseInt(splitter[0].trim());
                } catch (NumberFormatException exception) {
                    L.error(TAG, "Unable to parse mapper parameter " + splitter[0].trim(), exception);
                }
                expressionsString = splitter[1].trim();
            } else {
                expressionsString = splitter[0].trim();
            }

            if (parameterSplitter.length > 1) {
                boost = parameterSplitter[1].trim();
            } else {
                boost = "1.0";
            }

        }

        if (expressionsString != null && expressionsString.length() > 0) {
            parseExpressions(expressionsString);
        }
    }

    /**
     * Chooses one separator for the whole list: if " or " occurs anywhere, the pieces are
     * or-joined, otherwise the text is split on " and ", which also covers a single comparison.
     */
    private void parseExpressions(String expressionsString) {
        String separator;
        String [] splitter = expressionsString.split(" or ");
        if (splitter.length > 1) {
            separator = "or";
        } else {
            splitter = expressionsString.split(" and ");
            separator = "and";
        }

        expressions = new ArrayList<TemplateSetEvaluatorExpression>(splitter.length);
        for (int i = 0; i < splitter.length ; i++) {
            String expressionString = splitter[i];
            // Operators are tried in the order =, < then >, each a single character, so
            // "images.count>0" splits on > into key and value.
            String [] expressionSplitter = expressionString.split("=");
            String operator = "=";
            if (expressionSplitter.length < 2) {
                expressionSplitter = expressionString.split("<");
                operator = "<";
            }
            if (expressionSplitter.length < 2) {
                expressionSplitter = expressionString.split(">");
                operator = ">";
            }
            if (expressionSplitter.length > 1) {
                String key = expressionSplitter[0].trim();
                // A non-numeric compare value throws NumberFormatException, which is not caught
                // here and propagates out of the constructor.
                int value = Integer.parseInt(expressionSplitter[1].trim());

                String function = null;
                // A dotted key such as "content.length" becomes key "content" and function
                // "length".
                String [] keySplitter = key.split("\\.");
                if ( keySplitter.length > 1 ) {
                    key = keySplitter[0];
                    function = keySplitter[1];
                }
                TemplateSetEvaluatorExpression expression = new TemplateSetEvaluatorExpression(key, function, value, operator, separator);
                expressions.add(expression);
            } else {
                // A piece with no operator is kept with a null operator and value 0, so
                // compareAndCombine never counts it as met.
                TemplateSetEvaluatorExpression expression = new TemplateSetEvaluatorExpression(expressionSplitter[0].trim(), null, 0, null, separator);
                expressions.add(expression);
            }
        }
    }

    public String getFunction() {
        return function;
    }

    public int getParameter() {
        return parameter;
    }

    public boolean isOptional() {
        return optional;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (optional ? 1 : 0));

        dest.writeString(function);
        dest.writeInt(parameter);
        dest.writeString(boost);

        dest.writeList(expressions);
    }

    public TemplateSetEvaluator(String evaluatorString) {
        parseEvaluator(evaluatorString);
    }

    private TemplateSetEvaluator(Parcel in) {
        optional = in.readByte() == 1;

        function = in.readString();
        parameter = in.readInt();
        boost = in.readString();

        expressions = in.readArrayList(getClass().getClassLoader());
    }

    public static final Creator<TemplateSetEvaluator> CREATOR = new Creator<TemplateSetEvaluator>() {
        public TemplateSetEvaluator createFromParcel(Parcel source) {
            return new TemplateSetEvaluator(source);
        }

        public TemplateSetEvaluator[] newArray(int size) {
            return new TemplateSetEvaluator[size];
        }

    };

    public ArrayList<TemplateSetEvaluatorExpression> getExpressions() {
        return expressions;
    }

    /**
     * Falls back to 1 when the stored boost text is not a valid float.
     */
    public float getBoost() {
        float result = 1;

        try {
            result = Float.parseFloat(boost);
        } catch (NumberFormatException exception) {
            L.warn(TAG, "Unable to parse boost value as float", exception);
        }

        return result;
    }

    /**
     * Reads one number per expression from the article (priority, highlighted content length, or
     * the size of the images, portrait or landscape image lists) and compares it with the
     * expression's value. An and-list starts true and stops at the first failure; an or-list
     * starts false and turns true once any comparison holds. An unknown key is skipped in an
     * or-list and fails an and-list, and a known key with an unknown function reads as 0.
     */
    public boolean matches(Article article) {
        boolean result = expressions.isEmpty() || !"or".equals(expressions.get(0).getLogicalType());

        for (TemplateSetEvaluatorExpression expression : expressions) {
            String key = expression.getKey();
            String expressionFunction = expression.getFunction();
            int nb = 0;
            int compareValue = expression.getCompareValue();
            String separator = expression.getLogicalType();
            String operator = expression.getOperator();

            if (key.equals("priority")) {
                nb = article.getPriority();
            } else if (key.equals("content")) {
                if ("length".equals(expressionFunction)) {
                    if (article.getHighlightedContent() != null) {
                        nb = article.getHighlightedContent().length();
                    }
                }
            } else if (key.equals("images")) {
                if ("count".equals(expressionFunction) || "length".equals(expressionFunction)) {
                    if (article.getImagesOrEmpty() != null) {
                        nb = article.getImagesOrEmpty().size();
                    }
                }
            } else if (key.equals("portraitImages")) {
                if ("count".equals(expressionFunction) || "length".equals(expressionFunction)) {
                    if (article.getPortraitImages() != null) {
                        nb = article.getPortraitImages().size();
                    }
                }
            } else if (key.equals("landscapeImages")) {
                if ("count".equals(expressionFunction) || "length".equals(expressionFunction)) {
                    if (article.getLandscapeImages() != null) {
                        nb = article.getLandscapeImages().size();
                    }
                }
            } else {
                if (separator.equals("or")) {
                    continue;
                }
                return false;
            }

            boolean valid = compareAndCombine(result, nb, compareValue, operator, separator);
            result = valid;
            // Exits early only for and-lists, where a single false comparison decides the result.
            if (!result && !"or".equals(separator)) {
                return result;
            }
        }

        return result;
    }

    /**
     * Tests nb against compareValue with the operator and folds the outcome into combineValue with
     * OR or AND; e.g. priority 3 against "<5" in an and-list keeps true as true.
     */
    private boolean compareAndCombine(boolean combineValue, int nb, int compareValue, String operator, String separator){
        boolean isConditionMet = false;
        if ("=".equals(operator)) {
            if (nb == compareValue) {
                isConditionMet = true;
            }

        } else if (">".equals(operator)) {
            if (nb > compareValue) {
                isConditionMet = true;
            }
        } else if ("<".equals(operator)) {
            if (nb < compareValue) {
                isConditionMet = true;
            }
        }
        if (separator.equals("or")) {
            combineValue = combineValue || isConditionMet;
        } else {
            combineValue = combineValue && isConditionMet;
        }

        return combineValue;
    }
}
