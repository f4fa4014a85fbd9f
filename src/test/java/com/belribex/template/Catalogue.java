/*
 * Reads the stub server's catalogue JSON once, in the constructor, and answers the tests'
 * questions about it. It gives the category ids and names in file order, the recommended category
 * id, the templates listed under a category, and the first disabled template. Each query walks the
 * shared parsed root again and returns a new list, so callers may change the result. The path is
 * relative, so the tests must run with the project directory as the working directory.
 */
package com.belribex.template;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/** Test support: reads the backend stand-in's catalogue (stubs/server/data) for expected values. */
final class Catalogue {
    /**
     * Parsed top-level object; it holds the categories array, the templates array and
     * recCategoryId.
     */
    private final JsonObject root;

    Catalogue() throws IOException {
        // A missing file throws IOException here, so the calling test fails at setup.
        try (Reader reader = new FileReader("stubs/server/data/catalogue.json")) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    List<String> categoryIds() {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray("categories")) {
            ids.add(e.getAsJsonObject().get("categoryId").getAsString());
        }
        return ids;
    }

    List<String> categoryNames() {
        List<String> names = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray("categories")) {
            names.add(e.getAsJsonObject().get("categoryName").getAsString());
        }
        return names;
    }

    String recommendedCategoryId() {
        return root.get("recCategoryId").getAsString();
    }

    List<String> templateIds(String categoryId) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray("templates")) {
            // Membership is decided by each template's own categories array; a template that lists
            // the same id twice is added twice, which the tests' size checks would catch.
            for (JsonElement c : e.getAsJsonObject().getAsJsonArray("categories")) {
                if (c.getAsString().equals(categoryId)) {
                    ids.add(e.getAsJsonObject().get("templateId").getAsString());
                }
            }
        }
        return ids;
    }

    /** The first template marked not usable, and the last category it is listed in. */
    String[] disabledTemplate() {
        for (JsonElement e : root.getAsJsonArray("templates")) {
            JsonObject t = e.getAsJsonObject();
            // The field is compared as a string, so enable matches whether the JSON holds the
            // number 0 or the string "0".
            if ("0".equals(t.get("enable").getAsString())) {
                // The categories are copied into a list only to reach the last element; for
                // example, categories ["c1","c3"] give {templateId, "c3"}.
                List<JsonElement> categories = new ArrayList<>();
                for (JsonElement c : t.getAsJsonArray("categories")) {
                    categories.add(c);
                }
                return new String[]{t.get("templateId").getAsString(), categories.get(categories.size() - 1).getAsString()};
            }
        }
        throw new AssertionError("no disabled template in the catalogue");
    }
}
