/*
 * Holds the program-wide constants, mutable static settings and display enums. Most enums override
 * toString for each constant, so lists and combo boxes show a readable label, while name() and
 * valueOf still use the constant identifiers. The non-final fields are plain static state with no
 * synchronization, and any code can read or write them.
 */
package util;

import java.awt.Color;
import java.awt.Font;

import javax.swing.ImageIcon;

public class DACommons {
	
	public static final String ABI_CONTACT_SITE = "http://www.vendor.example/about/contact/";
	public static final String ERROR_LOG = "DataAssist.log";
	public static final String USER_GUIDE = "DataAssistUserGuide.pdf";
	/**
	 * The icon is loaded once, when the class is initialized, from a path relative to the working
	 * directory.
	 */
	public static final ImageIcon DA_ICON = new ImageIcon("image/DataAssist.gif");
	public static final String DA_IMAGE_BMP = "image/DataAssist_v3_Splash.bmp";
	public static final String SOFTWARE_VER = "v3.01";
	public static final String OUTPUT_PREFIX = "DataAssist_v3.01";
	/**
	 * This is built from SOFTWARE_VER when the class is initialized, and the escape is the
	 * trademark sign. OUTPUT_PREFIX holds the version as its own literal, so changing SOFTWARE_VER
	 * does not change it.
	 */
	public static final String SOFTWARE_TAG = "DataAssist\u2122 Software " + SOFTWARE_VER;
	
	//characters allowed in a saved file name
	public static final String ALLOWED_FILE_NAME = "[\\w #\\$\\%\\(\\)\\+,\\-\\.;=@\\[\\]\\{\\}~]+";	
	
	public static final double MAX_CT_LIMIT = 45.0;
	public static final double DEFAULT_MAX_CT = 40.0;
	
	/**
	 * These fields are static but not final, so any code can reassign them, and every later reader
	 * sees the new value.
	 */
	public static double UNDETERMINED_CT = -1.0;
	public static double OUTLIER_RULE_025 = 0.25;
	public static double MAX_FOLD_CHANGE = 100;
	public static double MIN_FOLD_CHANGE = 0.01;
	public static Font NO_DATA_MESSAGE_FONT = new Font("SansSerif", Font.PLAIN, 15);
	
	//colors
	public static final Color SHADED_CELL_COLOR = new Color (0xf5, 0xf5, 0xf5);
	public static final Color SHADED_COLUMN_COLOR = new Color (0xf0, 0xf8, 0xff);
	
	public static String INPUT_FILE_DIR = ""; //directory of recently opened input file
	/**
	 * It starts empty. DAChartPanel.doSaveAs opens its chooser in this directory and, after each
	 * save, replaces it with the saved file's parent folder.
	 */
	public static String EXPORT_DIR = ""; //directory of recently saved output file
	
	/**
	 * Named aliases for the boolean results true and false.
	 */
	public static final boolean SUCCESS = true;
	public static final boolean FAILURE = false;
	
	//for auto color scales
	public static Color[] BLUE_SCALE = {
		new Color (0xea, 0xf8, 0xff), new Color (0xd9, 0xf1, 0xff), new Color (0xcd, 0xec, 0xfe),
		new Color (0xc0, 0xe7, 0xfe), new Color (0xb1, 0xe1, 0xfe), new Color (0x98, 0xd8, 0xfe),
		new Color (0x85, 0xd0, 0xfe), new Color (0x64, 0xc4, 0xfd),	new Color (0x42, 0xb7, 0xfd),
		new Color (0x2e, 0xae, 0xfc), new Color (0x18, 0xa7, 0xfc), new Color (0x03, 0x97, 0xef),
		new Color (0x02, 0x81, 0xcc), new Color (0x02, 0x73, 0xb7), new Color (0x02, 0x5e, 0x95), 
		new Color (0x01, 0x49, 0x74) }; 
	
	/**
	 * Like BLUE_SCALE, this is a mutable array of sixteen colours, and both the array reference
	 * and its elements can be replaced at run time.
	 */
	public static Color[] RED_SCALE = {
		new Color (0xff, 0xf2, 0xf0), new Color (0xfe, 0xdd, 0xd8), new Color (0xfe, 0xd5, 0xcd),
		new Color (0xfe, 0xca, 0xc0), new Color (0xfd, 0xbc, 0xb0), new Color (0xfd, 0x9f, 0x8e),
		new Color (0xfc, 0x8c, 0x78), new Color (0xfc, 0x7b, 0x65),	new Color (0xfb, 0x67, 0x4d),
		new Color (0xfa, 0x4f, 0x30), new Color (0xfa, 0x3d, 0x1b), new Color (0xf3, 0x29, 0x05),
		new Color (0xda, 0x25, 0x05), new Color (0xc1, 0x21, 0x04), new Color (0x9f, 0x1c, 0x04), 
		new Color (0x6a, 0x12, 0x02)
	};
	
	public static enum COLOR_SCALE{
		CT_SCALE(){
			public String toString(){
				// The escapes render a Greek capital delta, a C and a Cyrillic small te, followed
				// by the word Plus.
				return "\u0394C\u0442 Plus";
			}
		},
		DCT_SCALE(){
			public String toString(){
				return "\u0394C\u0442";
			}
		}
	}
	
	public static enum PLOT_TYPE{
		ASSAY_CENTRIC(){
			public String toString(){
				return "Assay Centric";
			}
		},	
		SAMPLE_CENTRIC(){
			public String toString(){
				return "Sample Centric";
			}
		},
		GLOBAL_VIEW(){
			public String toString(){
				return "Global View";
			}
		},
	}
	
	public static enum COLOR_SCHEME{
		RED_BLUE(){
			public String toString(){
				return "Red Blue";
			}
		},
		RED_GREEN(){
			public String toString(){
				return "Red Green";
			}
		}
	}
	
	public static enum LINKAGE{
		AVERAGE(){
			public String toString(){
				return "Average Linkage";
			}
		},	
		/**
		 * The label and identifier differ here: MAXIMUM shows as complete linkage and MINIMUM as
		 * single linkage, so parse by name() and not by the label.
		 */
		MAXIMUM(){
			public String toString(){
				return "Complete Linkage";
			}
		},
		MINIMUM(){
			public String toString(){
				return "Single Linkage";
			}
		},
	}
	
	public static enum CLUSTER_DIST{
		CORRELATION(){ 
			public String toString(){
				return "Pearson's Correlation";
			}
		},
		EUCLIDEAN(){ 
			public String toString(){
				return "Euclidean Distance";
			}
		}
	}
	
	public static enum ASSAY_TYPE{
		CANDIDATE_CTRL(){
			public String toString(){
				return "Candidate Control"; 
			}
		},
		SELECTED_CTRL(){
			public String toString(){
				return "Selected Control"; 
			}
		},
		TARGET(){
			public String toString(){
				return "Target"; 
			}
		}
	}
	
	public enum NORM_METHOD {
		ENDO_CONTROL {
			public String toString(){ 
				return "Endogenous Control";
			}
		},
		GLOBAL_NORM {
			public String toString(){
				return "Global Normalization";
			}
		}
	}
	
	/**
	 * These constants have no toString overrides, so they display as their identifiers.
	 */
	public enum ANALYSIS_STATUS {
		DCT_CALCULATED,
		FC_CALCULATED, 
		NOT_CALCULATED
	}
	
	public enum FILE_FORMAT{
		UNKNOWN,
		GEO_SERIES_FILE,
		OPEN_ARRAY_FILE,
		SDS_1_1OR2OR3OR4,
		SDS_1_1OR2OR3OR4_AQ,
		SDS_1_1OR2OR3OR4_RQ,
		SDS_2_2OR3OR4_AQ,
		SDS_2_3OR4_RQ,
		SDS_2_2_2_RQ,
		SDS_2_0_1,
		SDS_2_0_1_RQSTUDY
	}
	
	/**
	 * INCLUDED has an empty label, and every other constant's label starts with x followed by the
	 * reason in parentheses.
	 */
	public static enum OMIT_FLAG {
		INCLUDED {
			public String toString(){
				return "";
			}
		},
		EXCLUDED_OUTLIER {
			public String toString(){
				return "x (outlier replicate)";
			}
		},
		EXCLUDED_UNDETERMINED {
			public String toString(){
				return "x (undetermined Ct)";
			}
		},
		SAMPLE_OMITTED {
			public String toString(){
				return "x (sample omitted)";
			}
		},
		ASSAY_OMITTED {
			public String toString(){
				return "x (assay omitted)";
			}
		}
	}
}
