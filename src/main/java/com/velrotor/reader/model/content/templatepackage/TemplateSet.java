/*
 * Loads a template set description from a JSON .meta file, keeps its descriptive fields, its named
 * templates and its evaluator rules, and can be passed between Android components as a Parcelable.
 * Callers narrow sets with matches, using orientation and descriptive fields, and then rank the
 * remaining sets with computeScore. computeScore runs each TemplateSetEvaluator against a list of
 * articles and either sums boosts or rejects the set with -1. findRootTemplate picks the template
 * named by root_template, and getBasePath gives the meta path with its .meta suffix cut off.
 */
package com.velrotor.reader.model.content.templatepackage;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.model.content.Article;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateSet implements Parcelable {
    private static final String TAG = TemplateSet.class.getSimpleName();

    /**
     * Meta file path up to the first ".meta"; for "/sets/grid.meta" this is "/sets/grid".
     */
    private String basePath;
    private String rootTemplate;
    private String name;
    private String type;
    private String variation;
    private String style;
    private String orientation;
    private String metaData;
    /**
     * Null when the JSON has no template_set array; otherwise holds only entries that had both a
     * non-empty name and a non-empty relative_path.
     */
    private ArrayList<Template> templates;
    /**
     * Null when the JSON has no evaluators array, in which case computeScore returns the neutral
     * 0.5.
     */
    private ArrayList<TemplateSetEvaluator> evaluators;

    public TemplateSet(String metaFilePath) {
        // Regex split on the literal ".meta"; a path without it leaves basePath equal to the whole
        // path.
        String [] pathComponents = metaFilePath.split("\\.meta");
        basePath = pathComponents[0];

        // readJsonFile never returns null, so on a missing or bad file every optString below falls
        // back to an empty string.
        JSONObject json = readJsonFile(metaFilePath);

        rootTemplate = json.optString("root_template", "");
        name = json.optString("name", "");
        type = json.optString("type", "");
        variation = json.optString("variation", "");
        style = json.optString("style","");
        orientation = json.optString("orientation","");
        metaData = json.optString("meta_data","");

        try {
            // getJSONArray throws when the key is absent, which leaves templates null and moves on
            // to the evaluators block.
            JSONArray templatesArray = json.getJSONArray("template_set");
            templates = new ArrayList<Template>(templatesArray.length());

            for ( int i = 0; i < templatesArray.length() ; i++) {
                JSONObject templateObject = (JSONObject) templatesArray.get(i);
                String templateName = templateObject.optString("name");
                String templatePath = templateObject.optString("relative_path");
                // Entries missing either a name or a relative path are dropped without logging.
                if (templateName != null && templateName.length() > 0 && templatePath != null && templatePath.length() > 0) {
                    Template template = new Template(templateName, templatePath);
                    templates.add(template);
                }
            }

        } catch (JSONException e) {
            L.error(TAG, "JSONException: " + e.getMessage(), e);
        }

        try {
            JSONArray evaluatorsArray = json.getJSONArray("evaluators");

            evaluators = new ArrayList<TemplateSetEvaluator>(evaluatorsArray.length());

            for (int i = 0; i < evaluatorsArray.length() ; i++) {
                // Each evaluator is a text rule parsed by TemplateSetEvaluator, e.g. "atleast(2,
                // priority=1)"; empty strings are skipped.
                String evaluatorString = (String) evaluatorsArray.get(i);
                if (evaluatorString != null && evaluatorString.length() > 0) {
                    TemplateSetEvaluator evaluator = new TemplateSetEvaluator(evaluatorString);
                    evaluators.add(evaluator);
                }

            }
        } catch (JSONException e) {
            L.error(TAG, "JSONException: " + e.getMessage(), e);
        }
    }

    public String getBasePath() {
        return basePath;
    }

    /**
     * A null orientation argument skips the orientation check; otherwise it must equal this set's
     * orientation, ignoring case. Each filter key among name, type, style and variation must then
     * match exactly and case-sensitively, and other keys are ignored, so an empty filter map
     * accepts any set that passed the orientation test.
     */
    public boolean matches(HashMap<String, String> filters, String orientation) {
        if (orientation != null) {
            if (this.orientation == null || !this.orientation.equalsIgnoreCase(orientation)) {
                return false;
            }
        }
        for (String key : filters.keySet()) {
            if ("name".equals(key)) {
                if (!filters.get(key).equals(this.name)) {
                    return false;
                }
            } else if ("type".equals(key)) {
                if (!filters.get(key).equals(this.type)) {
                    return false;
                }
            } else if ("style".equals(key)) {
                if (!filters.get(key).equals(this.style)) {
                    return false;
                }
            } else if ("variation".equals(key)) {
                if (!filters.get(key).equals(this.variation)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the first template whose key equals root_template, or null when there are no
     * templates or none matches; with no root_template in the JSON the key looked for is the empty
     * string.
     */
    public Template findRootTemplate() {
        if (templates == null) {
            return null;
        }
        for (Template template : templates) {
            if (rootTemplate.equals(template.getKey())) {
                return template;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(basePath);
        dest.writeString(rootTemplate);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(variation);
        dest.writeString(style);
        dest.writeString(orientation);
        dest.writeString(metaData);

        dest.writeList(templates);

        dest.writeList(evaluators);
    }


    /**
     * Reads the whole file, decodes it as UTF-8 and parses it as a JSON object. A missing,
     * unreadable, empty or malformed file is logged and yields an empty JSONObject instead of
     * null.
     */
    public JSONObject readJsonFile(String metaFilename) {
        FileInputStream inputStream = null;
        JSONObject result = null;

        try {
            //1. Read data
            inputStream = new FileInputStream(metaFilename);

            // An empty file skips parsing and ends up as the empty object created below.
            if (inputStream.available() > 0) {
                byte[] buffer = new byte[inputStream.available()];
                while (inputStream.read(buffer) != -1) {
                }
                inputStream.close();
                //2. Extract JSON from content
                String json = new String(buffer, Charsets.UTF_8.name());
                result = new JSONObject(json);
            }
        } catch (FileNotFoundException e) {
            L.error(TAG, "FileNotFoundException: " + e.getMessage(), e);
        } catch (IOException e) {
            L.error(TAG, "IOException: " + e.getMessage(), e);
        } catch (JSONException e) {
            L.error(TAG, "JSONException: " + e.getMessage(), e);
        }

        if (result == null) {
            result = new JSONObject();
        }

        return result;
    }

    /**
     * Returns 0.5 when there are no evaluators, -1 as soon as a required (non-optional) evaluator
     * fails, and otherwise the sum of the boosts of the evaluators that passed; failing optional
     * evaluators add nothing and unknown function names are ignored. Example: rules
     * "[0](priority=1)2.0" and "optional any(images.count>0)", with a first article of priority 1
     * and no article having images, give 0 + 2.0 = 2.0.
     */
    public float computeScore(List<Article> articles) {
        if (evaluators == null || evaluators.size() == 0) {
            return 0.5f;
        }
        float score = 0;
        for (TemplateSetEvaluator evaluator : evaluators) {
            if ("index".equals(evaluator.getFunction())) {
                try {
                    int paramValue = evaluator.getParameter();
                    // An index outside the article list rejects the set even when the evaluator is
                    // optional.
                    if (paramValue >= 0 && paramValue < articles.size()) {
                        if (evaluator.matches(articles.get(paramValue))) {
                            score += 1 * evaluator.getBoost();
                        } else {
                            if (!evaluator.isOptional()) {
                                return -1;
                            }
                        }
                    } else {
                        return -1;
                    }
                } catch (NumberFormatException exception) {
                    L.error(TAG, "NumberFormatException on mapper parameter or boost", exception);
                    return -1;
                }
            } else if ("any".equals(evaluator.getFunction())) {
                // "any" needs at least one matching article, so an empty list fails it.
                boolean matched = false;
                for (Article article : articles) {
                    if (evaluator.matches(article)) {
                        matched = true;
                        break;
                    }
                }
                if (matched) {
                    score += 1 * evaluator.getBoost();
                } else {
                    if (!evaluator.isOptional()) {
                        return -1;
                    }
                }
            } else if ("all".equals(evaluator.getFunction())) {
                // "all" starts true, so an empty article list passes it.
                boolean matched = true;
                for (Article article : articles) {
                    if (!evaluator.matches(article)) {
                        matched = false;
                        break;
                    }
                }
                if (matched) {
                    score += 1 * evaluator.getBoost();
                } else {
                    if (!evaluator.isOptional()) {
                        return -1;
                    }
                }
            } else if ("atleast".equals(evaluator.getFunction()) ||
                    "atmost".equals(evaluator.getFunction()) ||
                    "exactly".equals(evaluator.getFunction())) {
                // Counts matching articles once and then compares the count with the parameter;
                // for "atleast(2, priority=1)" two or more articles of priority 1 pass.
                int matchingItems = 0;
                for (Article article : articles){
                    if (evaluator.matches(article)) {
                        matchingItems++;
                    }
                }
                try {
                    if ("exactly".equals(evaluator.getFunction())) {
                        if (matchingItems == evaluator.getParameter()) {
                            score += 1 * evaluator.getBoost();
                        } else {
                            if (!evaluator.isOptional()) {
                                return -1;
                            }
                        }
                    } else if ("atmost".equals(evaluator.getFunction())) {
                        if (matchingItems <= evaluator.getParameter()) {
                            score += 1 * evaluator.getBoost();
                        } else {
                            if (!evaluator.isOptional()) {
                                return -1;
                            }
                        }
                    } else if ("atleast".equals(evaluator.getFunction())) {
                        if (matchingItems >= evaluator.getParameter()) {
                            score += 1 * evaluator.getBoost();
                        } else {
                            if (!evaluator.isOptional()) {
                                return -1;
                            }
                        }
                    }
                } catch (NumberFormatException exception) {
                    L.error(TAG, "NumberFormatException on mapper parameter", exception);
                    return -1;
                }

            } else if ("divisor".equals(evaluator.getFunction())) {
                // "divisor" looks only at the first expression's key and the first article; that
                // expression's compare value and operator are not used here.
                int parameter = evaluator.getParameter();
                TemplateSetEvaluatorExpression expression = null;
                if (evaluator.getExpressions().size() > 0) {
                    expression = evaluator.getExpressions().get(0);
                }
                if (expression != null && articles.size() > 0) {
                    Article article = articles.get(0);

                    int value = 0;
                    String key = expression.getKey();
                    if ("priority".equals(key)) {
                        value = article.getPriority();
                    } else if ("originPage".equals(key)) {
                        value = article.getPage();
                    }

                    // A value of zero or less, or a key other than priority and originPage, leaves
                    // the score unchanged.
                    if (value > 0) {
                        // This branch adds a fixed 0.5 instead of the boost, and an optional miss
                        // subtracts 0.5; a zero parameter counts as a miss. Example: parameter 3
                        // with priority 6 adds 0.5, while priority 7 rejects the set or, if
                        // optional, subtracts 0.5.
                        if (parameter != 0 && value % parameter == 0) {
                            score += 1 * 0.5;
                        } else {
                            if (!evaluator.isOptional()) {
                                return -1;
                            } else {
                                score -= 1 * 0.5;
                            }
                        }
                    }
                }
            }
        }

        return score;
    }

    /**
     * Rebuilds the set from a parcel in the exact order writeToParcel wrote it, without reading
     * the meta file again.
     */
    private TemplateSet(Parcel in) {
        basePath = in.readString();
        rootTemplate = in.readString();
        name = in.readString();
        type = in.readString();
        variation = in.readString();
        style = in.readString();
        orientation = in.readString();
        metaData = in.readString();

        templates = in.readArrayList(getClass().getClassLoader());

        evaluators = in.readArrayList(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<TemplateSet> CREATOR = new Parcelable.Creator<TemplateSet>() {
        public TemplateSet createFromParcel(Parcel source) {
            return new TemplateSet(source);
        }

        public TemplateSet[] newArray(int size) {
            return new TemplateSet[size];
        }

    };

    public String getName(){
        return name;
    }

}
