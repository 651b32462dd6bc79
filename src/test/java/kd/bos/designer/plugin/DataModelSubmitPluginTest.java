/*
 * Drives the submit form through the test harness, whose open call takes the form's custom
 * parameters followed by scripted actions. The tests check the hidden controls, active tab,
 * default description and cached SQL for each openType. They also check the XML tab's preview
 * link, the form embedded in the SQL tab, next and last navigation with its required-field tips,
 * and the data that OK returns to the parent.
 */
package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.testing.Forms;

class DataModelSubmitPluginTest {

    /**
     * SQL files are grouped by model, and the form flattens them into one map from file name to
     * script.
     */
    private static final Map<String, Object> SQL = Map.of("m1", Map.of("a.sql", "s1"), "m2", Map.of("b.sql", "s2"));

    private static FormView open(String openType, Map<String, Object> sqlParameter, String... actions) {
        return Forms.open("submit", Map.of("openType", openType, "sqlParameter", sqlParameter, "number", "m1", "modelId", "id1",
            "bizAppId", "app1", "id", "id1", "currentXml", "<new/>", "lastXml", "<old/>"), actions);
    }

    @Test
    void openHidesTabsAndCachesTheFlattenedSql() {
        // Opening in designer mode starts on the submit tab with the description template and sets
        // exportSql to true.
        FormView designer = open("designer", SQL);
        assertEquals(Set.of("xml", "last", "btnok"), designer.getHidden());
        assertEquals("submit", designer.getContents().get("tabap"));
        assertEquals("【修改原因】\r\n【修改内容】", designer.getModel().getValue("description"));
        assertEquals("true", designer.getPageCache().get("exportSql"));
        // The cached sqlMap merges the files of both models into one map.
        assertEquals(Map.of("a.sql", "s1", "b.sql", "s2"), SerializationUtils.fromJsonString(designer.getPageCache().get("sqlMap"), Map.class));

        // Any other openType, here with no SQL, shows the submit and xml tabs and sets exportSql
        // to false.
        FormView other = open("other", Map.of());
        assertEquals(List.of("submit", "xml"), other.getContents().get("tabap tabs"));
        assertEquals(Set.of("xml", "flexpanelap", "next", "last"), other.getHidden());
        assertEquals("false", other.getPageCache().get("exportSql"));

        // Opening from the model list goes straight to the sql tab with an empty description.
        FormView modelList = open("modelList", SQL);
        assertEquals(Set.of("flexpanelap", "last", "next"), modelList.getHidden());
        assertEquals("", modelList.getModel().getValue("description"));
        assertEquals("sql", modelList.getContents().get("tabap"));
    }

    @Test
    void xmlTabShowsTheCompressedDocumentsAndSqlTabEmbedsThePreview() throws IOException {
        // The account id set here appears as kdcdc in the link, and the finally block clears both
        // properties so they cannot affect other tests.
        System.setProperty("kd.tenant.id", "t1");
        System.setProperty("kd.account.id", "acc9");
        FormView view;
        try {
            view = open("other", SQL);
        } finally {
            System.clearProperty("kd.tenant.id");
            System.clearProperty("kd.account.id");
        }
        String src = (String) view.getContents().get("iframe");
        // The link carries the page id, and the model number becomes the /m1.kpdm file path.
        assertTrue(src.startsWith("devtools/built-compare/gitResolve.html?uuid#test&pageid#" + view.getPageId() + "&projecturl#"), src);
        assertTrue(src.endsWith("&personalgitrepository#&filepath#/m1.kpdm$$null$$null&id#id1&bizappid#app1&type#log&issave#false&kdcdc#acc9"), src);
        // lastXml travels in projecturl and currentXml in gitrepository; each value is captured up
        // to the next &.
        assertEquals("<old/>", unzip(src.replaceAll(".*&projecturl#([^&]*)&.*", "$1")));
        assertEquals("<new/>", unzip(src.replaceAll(".*&gitrepository#([^&]*)&.*", "$1")));
        assertEquals(Set.of("xml", "btnok", "last"), view.getHidden());

        // Opening the sql tab shows bos_dm_sql inside the sqlflex container and passes the grouped
        // SQL as given, not the flattened map.
        Forms.run(view, "tab sql");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bos_dm_sql", shown.getFormId());
        assertEquals("InContainer in sqlflex", shown.getOpenStyle().toString());
        assertEquals(Map.of("modelNumber", "m1", "sqlParameter", SQL), shown.getCustomParams());

        FormView designer = open("designer", SQL, "tab sql");
        // After switching to the sql tab in designer mode, next is hidden and last becomes
        // visible.
        assertEquals(Set.of("xml", "next"), designer.getHidden());
    }

    /**
     * Reverses the link encoding: URL-safe Base64, then gzip, then UTF-8 text.
     */
    private static String unzip(String encoded) throws IOException {
        byte[] zipped = Base64.getUrlDecoder().decode(encoded);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void nextNeedsTheOperatorAndLastGoesBack() {
        FormView view = open("designer", SQL, "set description null", "click next");
        // The description was cleared, yet the missing operator is reported first, so the operator
        // check comes before the description check.
        assertEquals("提交人不能为空。", Forms.last(view, "tip: "));
        assertEquals("submit", view.getContents().get("tabap"));
        // Once an operator is set, the cleared description is reported. Only with both filled does
        // next move to the sql tab.
        Forms.run(view, "set operator tester", "click next");
        assertEquals("提交备注不能为空。", Forms.last(view, "tip: "));
        Forms.run(view, "set description why", "click next");
        assertEquals("sql", view.getContents().get("tabap"));
        Forms.run(view, "click last");
        assertEquals("submit", view.getContents().get("tabap"));
    }

    @Test
    void okReturnsTheSubmitToTheParentAndCloses() {
        FormView view = open("designer", SQL, "set operator tester", "click btnok");
        // The return data holds the cached exportSql and flattened sqlMap, the opening parameters,
        // the operator under submit, and the unchanged description template.
        assertEquals(Map.of("exportSql", "true", "sqlMap", Map.of("a.sql", "s1", "b.sql", "s2"), "modelId", "id1", "number", "m1",
            "bizAppId", "app1", "submit", "tester", "description", "【修改原因】\r\n【修改内容】"), view.getReturnData());
        assertTrue(view.isClosed());
    }
}
