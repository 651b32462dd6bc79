/*
 * Drives a tabbed submit dialog for a data model. It uses the openType custom parameter to hide
 * tabs and the last/next/OK buttons, prefills a description template, and flattens the incoming
 * sqlParameter into JSON in the page cache. Selecting a tab either loads an XML diff page into an
 * iframe or embeds the SQL preview form in a container. Next and last move between the submit and
 * sql tabs through fixed key maps. On OK the operator and description are checked, then they are
 * returned to the parent view with the model identifiers and the cached SQL map, and the dialog
 * closes.
 */
package kd.bos.designer.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.util.VersionManageUtil;
import kd.bos.session.SessionKeys;

/**
 * 提交记录插件
 */
public class DataModelSubmitPlugin extends AbstractFormPlugin implements TabSelectListener {
	private static final String IFRAME = "iframe";
	private static final String TAB_AP = "tabap";
	private static final String XML = "xml";
	private static final String SQL = "sql";
	/**
	 * 脚本预览页面
	 */
	private static final String BOS_DM_SQL = "bos_dm_sql";
	/**
	 * sql脚本页面容器
	 */
	private static final String SQL_FLEX = "sqlflex";
	private static final String BTN_OK = "btnok";
	/**
	 * 显示提交按钮，下一步按钮，上一步按钮的panel
	 */
	private static final String FLEX_PANEL = "flexpanelap";
	private static final String MODEL_LIST = "modelList";
	private static final String DESIGNER = "designer";
	private static final String SUBMIT = "submit";
	private static final String LAST = "last";
	private static final String NEXT = "next";
	private static final String TRUE = "true";
	private static final String OPERATOR = "operator";
	private static final String DESCRIPTION = "description";
	private static final String BOS_DATAMODEL_PLUGIN = "bos-datamodel-plugin";

	/**
	 * Only submit→sql is mapped forward and only sql→submit backward. A current tab with no entry,
	 * such as xml, stays unchanged when next or last is clicked.
	 */
	private static final Map<String, String> nextTabMap = new HashMap<>(3);
	private static final Map<String, String> lastTabMap = new HashMap<>(3);

	static {
		nextTabMap.put(SUBMIT, SQL);
		lastTabMap.put(SQL, SUBMIT);
	}

	/**
	 * Both listeners must be registered here so that tabSelected and click receive events from the
	 * tab control and the three buttons.
	 */
	@Override
	public void registerListener(EventObject e) {
		Tab tab = getControl(TAB_AP);
		tab.addTabSelectListener(this);
		addClickListeners(new String[]{BTN_OK, NEXT, LAST});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// The sqlParameter map is read without a null check, so it must always be passed. An empty
		// map means there is no incremental SQL.
		Map<String, Map<String, Object>> sqlParameter = (Map<String, Map<String, Object>>)parameter.getCustomParam("sqlParameter");
		String openType = (String)parameter.getCustomParam("openType");

		Tab tab = getControl(TAB_AP);
		// From the model list, the navigation panel and step buttons are hidden. Any other open
		// type hides the xml tab instead, removes the sql tab when there is no SQL, and prefills
		// the description with reason and content headings.
		if (MODEL_LIST.equals(openType)) {
			//从模型列表打开提交界面,隐藏tab切换，不显示上一步下一步按钮
			this.getView().setVisible(false, new String[]{FLEX_PANEL, LAST, NEXT});
		} else {
			// 隐藏xml页签
			this.getView().setVisible(false, new String[]{XML});
			if (sqlParameter.isEmpty()) {
				tab.deleteControls(new String[]{SQL});
				this.getView().setVisible(false, new String[]{FLEX_PANEL, NEXT});
			}
			String reason = ResManager.loadKDString("修改原因", "DataModelSubmitPlugin_2", BOS_DATAMODEL_PLUGIN, new Object[0]);
			String content = ResManager.loadKDString("修改内容", "DataModelSubmitPlugin_3", BOS_DATAMODEL_PLUGIN, new Object[0]);
			//设置提交框描述默认值
			this.getModel().setValue(DESCRIPTION, "【" + reason + "】\r\n【" + content + "】");
			this.getView().setVisible(false, new String[]{LAST});
		}
		// The flag is cached as the string "true" or "false" so that handlerVisible and buildSql
		// can read it in later requests.
		getPageCache().put("exportSql", String.valueOf(!sqlParameter.isEmpty()));

		String tabKey;
		// Designer opens start on submit, model-list opens start on sql, and anything else starts
		// on xml. A tab is only activated when SQL exists, since a non-model-list open without SQL
		// has had its sql tab deleted above.
		if (DESIGNER.equals(openType)) {
			tabKey = SUBMIT;
		} else {
			tabKey = MODEL_LIST.equals(openType) ? SQL : XML;
		}
		if (!sqlParameter.isEmpty()) {
			tab.activeTab(tabKey);
		}
		// This runs on every open, so the flattened sqlMap is cached before OK can be clicked.
		buildSqlParameter();
	}

	@Override
	public void tabSelected(TabSelectEvent evt) {
		String tabKey = evt.getTabKey();
		// The xml tab shows currentXml compared with lastXml in the iframe. Button visibility is
		// then recomputed from the cached exportSql flag.
		if (XML.equals(tabKey)) {
			FormShowParameter parameter = this.getView().getFormShowParameter();
			String currentXml = (String)parameter.getCustomParam("currentXml");
			String lastXml = (String)parameter.getCustomParam("lastXml");
			handleXmlToIframe(currentXml, lastXml);
			handlerVisible();
		} else if (SQL.equals(tabKey)) {
			//获取sql脚本视图
			showSqlView();
			// Only designer opens turn the sql tab into the final step, showing last and OK.
			if (isDesignerOpen()) {
				this.getView().setVisible(false, new String[]{NEXT});
				this.getView().setVisible(true, new String[]{LAST, BTN_OK});
			}
		} else if (SUBMIT.equals(tabKey)){
			this.getView().setVisible(false, new String[]{LAST, BTN_OK});
			this.getView().setVisible(true, new String[]{NEXT});
		}
	}

	/**
	 * 控制下一步，上一步按钮的可见性
	 */
	private void handlerVisible() {
		// There are four cases. A designer open with SQL shows last and next; a designer open
		// without SQL shows OK and last. Other opens with SQL show only next, and other opens
		// without SQL show only OK.
		String exportSql = getPageCache().get("exportSql");
		if (isDesignerOpen()) {
			if (TRUE.equals(exportSql)) {
				this.getView().setVisible(false, new String[]{BTN_OK});
				this.getView().setVisible(true, new String[]{LAST,NEXT});
			} else {
				this.getView().setVisible(false, new String[]{NEXT});
				this.getView().setVisible(true, new String[]{BTN_OK, LAST});
			}
		} else {
			if (TRUE.equals(exportSql)) {
				this.getView().setVisible(false, new String[]{BTN_OK, LAST});
				this.getView().setVisible(true, new String[]{NEXT});
			} else {
				this.getView().setVisible(false, new String[]{LAST,NEXT});
				this.getView().setVisible(true, new String[]{BTN_OK});
			}
		}
	}

	private boolean isDesignerOpen(){
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String openType = (String)parameter.getCustomParam("openType");
		return DESIGNER.equals(openType);
	}

	@Override
	public void click(EventObject evt) {
		// Last moves back through lastTabMap without validation. Next validates first, and OK
		// validates inside buildSql.
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (BTN_OK.equals(key)) {
			buildSql();
		} else if (NEXT.equals(key)) {
			next();
		} else if (LAST.equals(key)) {
			Tab tab = getControl(TAB_AP);
			String tabKey = lastTabMap.get(tab.getCurrentTab());
			if (tabKey != null) {
				tab.activeTab(tabKey);
			}
		}
	}

	private void next() {
		// Blocks leaving the submit tab while operator or description is blank.
		if (!validateSubmit()) {
			return;
		}
		Tab tab = getControl(TAB_AP);
		String currentTabKey = tab.getCurrentTab();
		String tabKey = nextTabMap.get(currentTabKey);
		if (tabKey != null) {
			tab.activeTab(tabKey);
		}
	}

	/**
	 * Fields are only checked while the current tab is submit. On any other tab this returns true
	 * without reading them.
	 */
	private boolean validateSubmit() {
		Tab tab = getControl(TAB_AP);
		String currentTabKey = tab.getCurrentTab();
		if (SUBMIT.equals(currentTabKey)) {
			String operator = (String)this.getModel().getValue(OPERATOR);
			String description = (String)this.getModel().getValue(DESCRIPTION);
			if (StringUtils.isBlank(operator)) {
				getView().showTipNotification(ResManager.loadKDString("提交人不能为空。", "DataModelSubmitPlugin_0", BOS_DATAMODEL_PLUGIN, new Object[0]));
				return false;
			} else if (StringUtils.isBlank(description)) {
				getView().showTipNotification(ResManager.loadKDString("提交备注不能为空。", "", BOS_DATAMODEL_PLUGIN, new Object[0]));
				return false;
			}
		}
		return true;
	}

	/**
	 * 展示脚本界面
	 */
	private void showSqlView() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String number = (String)parameter.getCustomParam("number");
		Map<String, Map<String, Object>> sqlParameter = (Map<String, Map<String, Object>>)parameter.getCustomParam("sqlParameter");
		// Embeds bos_dm_sql inside the sqlflex container, passing the model number as modelNumber
		// along with the same sqlParameter. The form is shown again every time the sql tab is
		// selected.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(BOS_DM_SQL);
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey(SQL_FLEX);
		formShowParameter.setCustomParam("modelNumber", number);
		formShowParameter.setCustomParam("sqlParameter", sqlParameter);
		this.getView().showForm(formShowParameter);
	}

	private void buildSqlParameter() {
		FormShowParameter parameter = getView().getFormShowParameter();
		Map<String, Map<String, Object>> sqlParameter = (Map<String, Map<String, Object>>)parameter.getCustomParam("sqlParameter");
		Map<String, String> sqlMap = new HashMap<>(16);
		// Flattens the two-level map (outer key to file-name→script) into one file-name→script
		// map. For example, {m: {a.sql: s1}} becomes {a.sql: s1}. If the same file name appears
		// under two outer keys, the one iterated last wins.
		for(Map.Entry<String, Map<String, Object>> entry : sqlParameter.entrySet()) {
			Map<String, Object> value = entry.getValue();
			for(Map.Entry<String, Object> sql : value.entrySet()) {
				String sqlNumber = sql.getKey();
				String sqlContent = (String)sql.getValue();
				sqlMap.put(sqlNumber, sqlContent);
			}
		}
		// Serialised to JSON because the page cache holds strings. buildSql parses it back.
		getPageCache().put("sqlMap", SerializationUtils.toJsonString(sqlMap));
	}

	private void buildSql() {
		if (!validateSubmit()) {
			return;
		}
		String sql = getPageCache().get("sqlMap");
		Map<String, String> sqlMap = (Map<String, String>)SerializationUtils.fromJsonString(sql, Map.class);
		Map<String, Object> result = new HashMap<>(2);
		String exportSql = getPageCache().get("exportSql");
		// 获取基本数据
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String modelId = (String)parameter.getCustomParam("modelId");
		String number = (String)parameter.getCustomParam("number");
		String bizAppId = (String)parameter.getCustomParam("bizAppId");
		String submit = (String)this.getModel().getValue(OPERATOR);
		String description = (String)this.getModel().getValue(DESCRIPTION);

		// exportSql goes to the parent as the cached string, not as a boolean.
		result.put("exportSql", exportSql);
		result.put("sqlMap", sqlMap);
		result.put("modelId", modelId);
		result.put("number", number);
		result.put("bizAppId", bizAppId);
		result.put("submit", submit);
		result.put("description", description);
		// The result is handed to the parent before the view closes.
		this.getView().returnDataToParent(result);
		this.getView().close();
	}

	private void handleXmlToIframe(String currentXml, String lastXml) {
		IFrame frame = this.getView().getControl(IFRAME);
		String urlParams = getUrlParams(currentXml, lastXml);
		urlParams = getKdcdUrl(urlParams);
		// The query string comes from getUrlParams, and getKdcdUrl appends an account suffix to it
		// for account sessions.
		frame.setSrc("devtools/built-compare/gitResolve.html?" + urlParams);
	}

	private String getKdcdUrl(String path) {
		// For account sessions, "&kdcdc#" plus the account id is appended; otherwise the path is
		// returned unchanged.
		return SessionKeys.isAccountSession(RequestContext.get().getTenantId())
				? path + "&kdcdc#" + RequestContext.get().getAccountId() :path;
	}

	private String getUrlParams(String currentXml, String lastXml) {
		String uuid = "test";
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String filePath = null;
		String number = (String)parameter.getCustomParam("number");
		if (StringUtils.isNotBlank(number)) {
			filePath = "/" + number + ".kpdm";
		}
		String personalgitrepository = "";
		String oldCommitId = (String)parameter.getCustomParam("oldCommitId");
		String newCommitId = (String)parameter.getCustomParam("newCommitId");
		// Commit ids are joined to the file path with "$$". For example, number m with commits a
		// and b gives "/m.kpdm$$a$$b".
		filePath = filePath + "$$" + oldCommitId + "$$" + newCommitId;
		String type = "log";
		// Each XML document is compressed and then encoded before going into the URL. The current
		// XML goes in gitrepository and the last XML in projecturl.
		String gitrepository = Encrypters.encode(VersionManageUtil.compress(currentXml));
		String projectURL = Encrypters.encode(VersionManageUtil.compress(lastXml));
		String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
		String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizAppId");
		String pageId = this.getView().getPageId();
		// 是否显示保存按钮
		boolean isSave = false;
		// Parameters are written as name#value pairs joined by &, not as name=value.
		return "uuid#" + uuid + "&pageid#" + pageId +  "&projecturl#"  + projectURL + "&gitrepository#" + gitrepository + "&personalgitrepository#" + personalgitrepository + "&filepath#" + filePath  +
				"&id#" + id + "&bizappid#" + bizAppId + "&type#" + type + "&issave#" + isSave;
	}
}
