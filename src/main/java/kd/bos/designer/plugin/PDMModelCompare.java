/*
 * Compares a new data model with a base or earlier model through PDMCompare and turns the
 * resulting scripts into named SQL files. Each comparePDModel overload builds PDModel objects,
 * collects the script map and passes it to outSqlMap. outSqlMap names every non-blank script from
 * the development version read from the database, the model number, and either a weekly iteration
 * number or a timestamp, depending on compareStrategy. The result maps the model number to
 * file-name→script entries.
 */
package kd.bos.designer.plugin;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.metadata.DMMetaCategory;
import kd.bos.datamodel.metadata.pdm.IPDMDesignMetaReader;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaVisitFactory;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.datamodel.pdm.model.PDModel;
import kd.bos.datamodel.pdm.utils.PDMCompare;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.jetbrains.annotations.NotNull;

/**
 * 数据模型比较，生成增量sql
 */
public class PDMModelCompare {
	private static final Log logger = LogFactory.getLog(PDMModelCompare.class);

	static final String COMPARE_ITERATION = "iteration";
	static final String COMPARE_SINGLE = "single";

	/**
	 * Any value other than COMPARE_ITERATION, such as COMPARE_SINGLE, selects the timestamp
	 * prefix.
	 */
	String compareStrategy = COMPARE_ITERATION;

	private static final LocalDate BASE_DATE = LocalDate.parse("2024-10-28");

	public void setCompareStrategy(String strategy) {
		compareStrategy = strategy;
	}

	/**
	 * 获取增量比较的sql，返回map
	 *
	 * @param newEntityMeta 用户模型对象
	 * @throws Exception ex
	 */
	public Map<String, Map<String, String>> comparePDModel(PDMEntityMetadata newEntityMeta) throws Exception {
		String id = newEntityMeta.getId();
		IPDMDesignMetaReader reader = PDMDesignMetaVisitFactory.getPDMDesignMetaReader();
		// The base metadata is loaded by the new entity's id. Exceptions from loading, building or
		// comparing propagate to the caller.
		PDMEntityMetadata baseMeta = (PDMEntityMetadata)reader.loadBaseMeta(id, DMMetaCategory.MDataModel);
		PDModel newModel = (PDModel)newEntityMeta.buildDataModel();
		PDModel baseModel = (PDModel)baseMeta.buildDataModel();
		PDMCompare pdmCompare = new PDMCompare();
		pdmCompare.compare(newModel, baseModel);
		Map<String, String> sqlMap = pdmCompare.getSqlScript();
		String modelNumber = newModel.getNumber();
		// 转化列表
		return outSqlMap(sqlMap, modelNumber);
	}

	/**
	 * 获取增量比较的sql，返回map
	 *
	 * @param lastModelMeta    上次提交的数据模型对象
	 * @param currentModelMeta 本次上提交的数据模型对象
	 */
	public Map<String, Map<String, String>> comparePDModel(final PDMEntityMetadata lastModelMeta, PDMEntityMetadata currentModelMeta) {
		PDModel newModel = (PDModel)currentModelMeta.buildDataModel();
		PDModel lastModel = (PDModel)lastModelMeta.buildDataModel();
		Map<String, String> sqlMap = new LinkedHashMap<>(2);
		// A failed comparison is logged and rethrown, so the caller never takes it for a model
		// without changes.
		try {
			PDMCompare pdmCompare = new PDMCompare();
			pdmCompare.compare(newModel, lastModel);
			sqlMap = pdmCompare.getSqlScript();
		} catch (Exception e) {
			logger.error("build sql error ", e);
			throw e;
		}
		String modelNumber = newModel.getNumber();
		// 转化列表
		return outSqlMap(sqlMap, modelNumber);
	}

	/**
	 * 获取增量比较的sql，返回map
	 *
	 * @param newModel  最新的模型
	 * @param baseModel 比较的模型
	 */
	public Map<String, Map<String, String>> comparePDModel(PDModel newModel, PDModel baseModel) {
		Map<String, String> sqlMap = new LinkedHashMap<>(2);
		try {
			PDMCompare pdmCompare = new PDMCompare();
			pdmCompare.compare(newModel, baseModel);
			sqlMap = pdmCompare.getSqlScript();
		} catch (Exception e) {
			logger.error("build sql error ", e);
			throw e;
		}
		String modelNumber = newModel.getNumber();
		// 转化列表
		return outSqlMap(sqlMap, modelNumber);
	}

	/**
	 * 格式化转换sql内容
	 */
	public Map<String, Map<String, String>> outSqlMap(Map<String, String> sqlMap, String mod) {
		// kd_版本号.迭代数_模型编码_序号或表名.sql
		String prefix = this.getFilePrefix(getVer()) + "_" + mod + "_";
		// 转化列表
		Map<String, String> map = new LinkedHashMap<>(8);
		for (Map.Entry<String, String> entry : sqlMap.entrySet()) {
			String sql = entry.getValue();
			// Blank scripts are dropped. If none remain, no entry for mod is added and an empty
			// map is returned.
			if (StringUtils.isNotBlank(sql)) {
				// For example, prefix "kd_V.274_m_" with key "1" gives "kd_V.274_m_1.sql".
				String key = prefix + entry.getKey() + ".sql";
				map.put(key, sql);
			}
		}
		Map<String, Map<String, String>> sqlParameter = new HashMap<>(8);
		if (!map.isEmpty()) {
			sqlParameter.put(mod, map);
		}
		return sqlParameter;
	}

	/**
	 * 按配置策略返回sql前缀
	 *
	 * kd_(开发版本号.迭代周期)_模型编码_顺序号.sql
	 *
	 * return 返回sql的前缀 单：kd_版本号_yyyyMMddHHmmssSSS 迭代：kd_版本号.迭代数
	 */
	@NotNull
	protected String getFilePrefix(String ver) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		if (COMPARE_ITERATION.equals(compareStrategy)) {
			return "kd_" + ver + "." + getIteration();
		} else {
			// In single mode every call stamps the current time to the millisecond.
			String date = dateFormat.format(new Date());
			return "kd_" + ver + "_" + date;
		}
	}

	private long getIteration() {
		// 2024-10-28为基准，获取当前日期,（相差天数/7）+ 迭代基数
		LocalDate now = LocalDate.now();
		// Adds whole weeks since BASE_DATE to 272, so 20 days later gives 272 + 20/7 = 274.
		// Integer division keeps the number the same for all seven days of a week. Because Java
		// division truncates toward zero, one to six days before BASE_DATE also give 272.
		long days = ChronoUnit.DAYS.between(BASE_DATE, now);
		return 272L + (days / 7L);
	}

	private String getVer() {
		return DB.query(DBRoute.base,
				"select fvalue from t_svc_customparam where fnumber = 'kd_developversion'", rs -> {
					// Only the first column of the first row is read. A missing row or blank value
					// falls back to the fixed default "1.5".
					if (rs.next()) {
						String val = rs.getString(1);
						if (StringUtils.isNotBlank(val)) {
							return val;
						}
					}
					return "1.5";
				});
	}
}
