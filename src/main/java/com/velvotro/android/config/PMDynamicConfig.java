package com.velvotro.android.config;

/**
 * This files defines the keys used for screen model json very similarily to the stock ticker json. 
 * This is being done so that new screen types can be deployed without needing to package and push 
 * updates to the application itself each time.
 * 
 * If something changes with the JSON, this would need to be updated as well.
 * 
 * One thing is that a great deal of the JSON model is actually enveloped in a nice 'data' wrapper. I have
 * pulled that out into it's own string just to make things consistent. The value is 'data' and if that ever
 * changes this will also need to be updated to reflect what that new value is. 
 * 
 * 
 */
public final class PMDynamicConfig {
	
	/**
	 * This class represents the model data portion of the json data. 
	 * 
	 */
	public static final class dynamicModel{
		
		/**
		 * This is a static value that should be replaced if the name of the model data changes.
		 */
		public static final String DATA = "data";
		
		/**
		 * When the json describes an actual layout, the web view content format/data is enclosed within this after the data space
		 */
		public static final String CONTENT = "content";
		
		
		/**
		 * When the json describes an actual layout, the layout name: ie custom, scoresSingleBro, etc will be sent within this name
		 */
		public static final String LAYOUT = "layout";
		
		/**
		 * When the json describes an actual layout, the layout url will be sent within this name
		 */
		public static final String LAYOUT_URL = "url";
		
		/**
		 * Keys here are read with org.json, where lookups are case-sensitive, so each value must
		 * match the JSON spelling exactly.
		 */
		public static final String VERSION = "version";
		public static final String IMAGE = "image";
		
		public static final String ORIENTATION ="orientation";
		
		//Model Data Vars:
		public static final String TABS ="tabs";
		public static final String NAME = "name";
		/**
		 * Spelled with a capital "ID", unlike "sectionid" or "sectionId".
		 */
		public static final String SECTIONID = "sectionID";
		/**
		 * The JSON key is "clickKey"; the constant name does not follow the value.
		 */
		public static final String CLICKURL = "clickKey";
		
		
		public static final String TYPE = "type";
		public static final String TEXT = "text";

		public static final String SELECTABLE = "selectable";
		public static final String SPORT = "sport";
		
		public static final String PROPERTIES = "properties";
		
		public static final String ITEMS = "items";
		public static final String DATAKEY = "dataKey";
		public static final String FAILKEY = "failKey";
		public static final String DEFAULT = "default";
		
		public static final String INTENT = "intent";
		public static final String POSITION = "position";
		/**
		 * Same string as LAYOUT_URL, so both constants read the same JSON field.
		 */
		public static final String URL = "url";
		/**
		 * Capital P in "xPad" and "yPad"; a lower-case key would not match.
		 */
		public static final String XPAD = "xPad";
		
		/**
		 * Also the key getDefaultTableStyle writes, paired with dynamicTableStyles.CLICKACTION.
		 */
		public static final String CLICKACTION =  "clickAction"; 
		public static final String YPAD = "yPad";

		public static final String SUBLAYOUT = "sublayout";
		
		public static final String ALIGNMENT ="alignment";

		/**
		 * All lower case, unlike the camel-case keys around it.
		 */
		public static final String SHORTNAME ="shortname";

		public static final String UNIT = "unit";
		
	}
	/**
	 * This class represents an actualy table in the json stylsheet.
	 * 
	 * 
	 */
	public static final class dynamicModelTableData{
		
		public static final String COLUMN = "column";
		public static final String ROW = "row";
		
		public static final String COLUMN_DATA = "columnData";
		/**
		 * The row data sits under "tableData", not "rowData".
		 */
		public static final String ROW_DATA = "tableData";
		
		public static final String ROW_META_DATA = "rowMetaData";
		public static final String COLUMN_META_DATA = "columnMetaData";
		public static final String CELL_META_DATA = "cellMetaData";
		
		/**
		 * Also the key getDefaultTableStyle writes the default style under.
		 */
		public static final String STYLE = "style";
		public static final String COLOR = "color";
		
		/**
		 * "columns" holds the column count; COLUMN above is "column", one letter shorter, and
		 * reads a different field.
		 */
		public static final String NUMBER_COLUMNS = "columns";
		public static final String HEADING = "heading";
		public static final String SUB_HEADING = "subheading";
		
		public static final String TABLE_IMAGES = "tableImages";
		

		public static final String YAXIS ="yAxis";

	}
	/**
	 * A class dedicated to table style data.
	 * 
	 * 
	 */
	public static final class dynamicTableStyles{
		/**
		 * Values written by PMConfig.getDefaultTableStyle; changing them changes what a table
		 * reverts to.
		 */
		public static final String STYLE = "000";
		public static final String CLICKACTION = "";
		/**
		 * Not written by getDefaultTableStyle, so reverting to the default style does not set a
		 * color.
		 */
		public static final String COLOR = "000000";
	}
		
	/**
	 * 
	 * This class represents the StrongBridge data for 'strong'
	 * 
	 */
	public static final class dynamicModelData{
		
		/**
		 * "teamALogo": [string] identified using key "teamALogo" (A team logo slot)
		 */
		public static final String HOME_LOGO = "teamALogo";
		
		/**
		 * "teamBLogo": [string] identified using key "teamBLogo" (B team logo slot)
		 */
		public static final String AWAY_LOGO = "teamBLogo";
		
		/**
		 * "strong": [string] identified using key "sbStrong"
		 */
		public static final String STRONG = "sbStrong";
		
		/**
		 * "teamAScore": [integer] identified using key "teamAScore" (A team score slot)
		 */
		public static final String HOME_SCORE = "teamAScore";
		
		/**
		 * "teamBScore": [integer] identified using key "teamBScore" (B team score slot)
		 */
		public static final String AWAY_SCORE = "teamBScore";
	
		
		/*STRONGBRIDGE SLOTS*/
		
		/**
		 * TEAM A STATS
		 * "gtTeamAStat": [string] identified using key "gtTeamAStat" (Graph&Stats team A slot)
		 * NOTE: Graph&Stats widget
		 */
		public static final String GTLEFTLINE1 = "gtTeamAStat";
		
		/**
		 * TEAM B STATS
		 * "gtTeamBStat": [string] identified using key "gtTeamBStat" (Graph&Stats team B slot)
		 * NOTE: Graph&Stats widget
		 */
		public static final String GTLEFTLINE2 = "gtTeamBStat";
		
		/**
		 * TEAM A CHART
		 * "gtLine3": [string] identified using key "gtLine3" (Graph&Stats team average chart slot)
		 * NOTE: Graph&Stats widget
		 */
		public static final String GTLEFTLINE3 = "gtLine3";
		
		/**
		 * TEAM B CHART
		 * "gtLine1": [string] identified using key "gtLine1" (Graph&Stats live chart dynamic slot)
		 * NOTE: Graph&Stats widget
		 */
		public static final String GTRIGHTLINE1 = "gtLine1";
		
		/**
		 * LIVE CHART
		 * "gtLine2": [string] identified using key "gtLine2" (Graph&Stats live chart dynamic slot)
		 * NOTE: Graph&Stats widget
		 */
		public static final String GTRIGHTLINE2 = "gtLine2";
		
		
		/**
		 * GAME STATS
		 * "sbGameStat1": [string] identified using key "sbGameStat1" (Scoreboard "Game Statistics" first slot)
		 * NOTE: Scoreboard widget
		 */
		public static final String GAME_STAT1 = "sbGameStat1";
		
		/**
		 * GAME STATS
		 * "sbGameStat2": [string] identified using key "sbGameStat2" (Scoreboard "Game Statistics" second slot)
		 * NOTE: Scoreboard widget
		 */
		public static final String GAME_STAT2 = "sbGameStat2";
		
		/**
		 * GAME STATS
		 * "sbGameStat3": [string] identified using key "sbGameStat3" (Scoreboard "Game Statistics" third slot)
		 * NOTE: Scoreboard widget
		 */
		public static final String GAME_STAT3 = "sbGameStat3";
		
		/**
		 * GAME STATS
		 * "sbGameStat4": [string] identified using key "sbGameStat4" (Scoreboard "Game Statistics" fourth slot)
		 * NOTE: Scoreboard widget
		 */
		public static final String GAME_STAT4 = "sbGameStat4";
		
		/**
		 * TEAM A STATS
		 * "sbTeamAStat1": [string] identified using key "sbTeamAStat1" (Scoreboard "A Team Statistics" first slot)
		 * NOTE: Scoreboard widget
		 */
		public static final String HOME_STAT1 = "sbTeamAStat1";
		
		/**
		 * TEAM A STATS
		 * "sbTeamAStat2": [string] identified using key "sbTeamAStat2" (Scoreboard "A Team Statistics" second slot)
		 * NOTE: Scoreboard widget
		 */
		public static final String HOME_STAT2 = "sbTeamAStat2";
		
		/**
		 * TEAM A STATS
		 * "sbTeamAStat3": [string] identified using key "sbTeamAStat3" (Scoreboard "A Team Statistics" third slot)
		 * NOTE: Scoreboard widget
		 */
		public static final String HOME_STAT3 = "sbTeamAStat3";
		
		
		/**
		 * TEAM B STATS
		 * "sbTeamBStat1": [string] identified using key "sbTeamBStat1" (Scoreboard "B Team Statistics" first slot
		 * NOTE: Scoreboard widget
		 */
		public static final String AWAY_STAT1 = "sbTeamBStat1";
		
		/**
		 * TEAM B STATS
		 * "sbTeamBStat2": [string] identified using key "sbTeamBStat2" (Scoreboard "B Team Statistics" second slot
		 * NOTE: Scoreboard widget
		 */
		public static final String AWAY_STAT2 = "sbTeamBStat2";
		
		/**
		 * TEAM B STATS
		 * "sbTeamBStat3": [string] identified using key "sbTeamBStat3" (Scoreboard "B Team Statistics" third slot
		 * NOTE: Scoreboard widget
		 */
		public static final String AWAY_STAT3 = "sbTeamBStat3";
		
		

	}
	
	/**
	 * This class contains definitions to handle the 'content' tag for strongbridge
	 * 
	 * 
	 */
	public static final class internalHolder{
		
		/**
		 * Used inside the content object that dynamicModel.CONTENT names.
		 */
		public static final String WEBVIEW = "webview";
		
		/**
		 * Same string as dynamicModel.CONTENT.
		 */
		public static final String WEBVIEW_CONTENT ="content";

		
	}
}
