/*
 * Builds a settings screen that lists each top-level section as a checkbox row, with its
 * subsections nested below it, from two SQL queries. All checkboxes share one listener, which asks
 * for confirmation before it writes the section's enabled flag through updateProperty. Confirming
 * also shows or hides a top section's subsection list, and cancelling puts the box back. The
 * manualCheck flag stops that put-back from opening a second dialog. Enabling a section sets
 * RESULT_OK for the caller.
 */
package com.velvotro.android.lcf.activities.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvotro.android.editorial.activities.PMActivity;
import com.velvotro.android.lcf.R;

import java.util.ArrayList;
import java.util.Hashtable;

public class PMSectionSettingsActivity extends PMActivity {
	private LayoutInflater mInflater;
	LinearLayout mMainContainer;
    /**
     * After a Cancel sets it, the next listener call, which the revert itself causes, only clears
     * it back to false, so each set covers exactly one revert.
     */
    private Boolean manualCheck = false;	//this is set to true if clicked cancel

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.section_settings_main);
		mInflater = LayoutInflater.from(this);
		mMainContainer = (LinearLayout) findViewById(R.id.sections_settings_container);
		// init adds its rows into mMainContainer, so the container must be looked up first.
		init();
	}
	
	@Override
	public void init() { // populate the screen with the elements
		// The query text comes from a resource, and each returned Hashtable row holds String
		// values under "id", "sectionName", "enabled" and "required".
		String topParentSections = getText(R.sqlquery.TopParentSectionsFLAT).toString();
		ArrayList<Hashtable> topSectionsModelsArray = fetchModelsArray(topParentSections, new String[]{},"TopParentSections");

		CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		// False means the user changed the box. True means the change is a Cancel revert,
        		// which must not be confirmed again.
        		if (!manualCheck) {
            		
        			AlertDialog mNavigatingAway = new AlertDialog.Builder(PMSectionSettingsActivity.this).setIcon(R.drawable.alert_dialog_icon)
            		.setTitle(R.string.alert_dialog_section_title)
            		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int whichButton) {
            				// isChecked is the new state the user picked, and OK applies that
            				// state.
            				if (isChecked) {
            					// check1 is the top-section box, and its parent row holds the
            					// subsections container, so enabling a top section reveals its
            					// subsections.
            					if (buttonView.getId() == R.id.check1) {
            						LinearLayout p = (LinearLayout) buttonView.getParent();
            						LinearLayout subSectionsLayout = (LinearLayout) p.findViewById(R.id.subsections_checks);
            						subSectionsLayout.setVisibility(View.VISIBLE);
            					}
            					// The tag holds the section id as a String set during init, and a
            					// non-numeric tag would throw NumberFormatException here.
            					updateProperty(Integer.parseInt((String) buttonView.getTag()),"core::section", "enabled", "1");
            					Toast.makeText(PMSectionSettingsActivity.this,getText(R.string.section_added),Toast.LENGTH_SHORT).show();
            					setResult(RESULT_OK);
            				} else {
            					if (buttonView.getId() == R.id.check1) {
            						LinearLayout p = (LinearLayout) buttonView.getParent();
                					LinearLayout subSectionsLayout = (LinearLayout) p.findViewById(R.id.subsections_checks);
                					subSectionsLayout.setVisibility(View.GONE);
            					}
            					updateProperty(Integer.valueOf((String) buttonView.getTag()),"core::section", "enabled", "0");
            					Toast.makeText(PMSectionSettingsActivity.this,getText(R.string.section_removed),Toast.LENGTH_SHORT).show();
            				}
            			}
            		}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int whichButton) {
            				manualCheck = true;
            				// Setting the opposite value fires this listener again, which then
            				// only clears manualCheck.
            				buttonView.setChecked(!isChecked);
            			}
            		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
            			public void onCancel(DialogInterface dialog) {
            				// Back or a tap outside is a Cancel too: the box gets its earlier value.
            				manualCheck = true;
            				buttonView.setChecked(!isChecked);
            			}
            		}).create();
            		mNavigatingAway.show();
            	}
            	else { manualCheck = false;}	
            }
        };

        
	    
        // Each top section row is inflated and filled, then gets its subsections, and is added to
        // the screen last.
        for (Hashtable topSection : topSectionsModelsArray) {
			String sectionID = (String) topSection.get("id");
			String sectionName = (String) topSection.get("sectionName");
			
			boolean hideChildren = false;
			LinearLayout topSectionLL = (LinearLayout) mInflater.inflate(R.layout. section_checkboxes, null);
			// The row's view id is the numeric section id.
			topSectionLL.setId(Integer.valueOf(sectionID));
            CheckBox topSectionCB = (CheckBox) topSectionLL.findViewById(R.id.check1);
            LinearLayout subSectionsContainer = (LinearLayout) topSectionLL.findViewById(R.id.subsections_checks);
            TextView text = new TextView(this);
            text = (TextView) topSectionLL.findViewById(R.id.checkText);
            text.setText(sectionName);
            // Only the exact string "1" counts as enabled, and a missing value would throw
            // NullPointerException. A disabled section starts with its subsections hidden.
            if (((String) topSection.get("enabled")).equals("1")) {
            	topSectionCB.setChecked(true);
            } else {
            	topSectionCB.setChecked(false);
            	hideChildren = true;
            }
            // A required section's box keeps its stored state, but the user can't change it.
            if (((String) topSection.get("required")).equals("1"))
            	topSectionCB.setEnabled(false);
            
            topSectionCB.setTag(sectionID);
            // The listener is attached after the initial setChecked, so filling the screen never
            // opens a dialog.
            topSectionCB.setOnCheckedChangeListener(checkListener);
            
            String sectionsubSections = getText(R.sqlquery.SubsectionsOfSectionFLAT).toString();
    		// The top section's id is the only query argument, and a null result skips the
    		// subsection loop.
    		ArrayList<Hashtable> sectionSubSectionsModelsArray = fetchModelsArray(sectionsubSections, new String[]{sectionID},"SubsectionsOfSection");
    		
            
    		if (sectionSubSectionsModelsArray != null) {
    			for (Hashtable subSection : sectionSubSectionsModelsArray) {
    				String subSectionID = (String) subSection.get("id");
        			String subSectionName = (String) subSection.get("sectionName");
    				
        			LinearLayout subSectionLL = (LinearLayout) mInflater.inflate(R.layout.one_subsection_checkbox, null);
        			// A tap anywhere on the row toggles its checkbox, which runs the same
        			// confirmation flow as tapping the box itself; a required section's disabled
        			// box stays as it is.
        			subSectionLL.setOnClickListener(new View.OnClickListener() {
        				public void onClick(View v) {
        		            CheckBox subSectionCB = (CheckBox) v.findViewById(R.id.subsection_checkbox);
        		            if (subSectionCB != null && subSectionCB.isEnabled())
        		            	subSectionCB.setChecked(!subSectionCB.isChecked());
        				}
					});
        			
        			CheckBox subSectionCB = (CheckBox) subSectionLL.findViewById(R.id.subsection_checkbox);
    	            TextView subSectionText = (TextView) subSectionLL.findViewById(R.id.checkText);
    	            subSectionText.setText(subSectionName);
    	            // Same "1" rule as the top section, and again the state is set before the
    	            // listener is attached.
    	            if (((String) subSection.get("enabled")).equals("1"))
    	            	subSectionCB.setChecked(true);
    	            else
    	            	subSectionCB.setChecked(false);
    	            if (((String) subSection.get("required")).equals("1"))
    	            	subSectionCB.setEnabled(false);
    	            
    	            subSectionCB.setTag(subSectionID);
    	            subSectionCB.setOnCheckedChangeListener(checkListener);
    	            subSectionsContainer.addView(subSectionLL);

    	            // This runs inside the loop, so a disabled top section with no subsections
    	            // keeps an empty but visible container.
    	            if (hideChildren)
    	            	subSectionsContainer.setVisibility(View.GONE);
    			}
    		}
    		// The row is added only after its subsections are in place.
    		mMainContainer.addView(topSectionLL);
		}
		return;
	}
	
	@Override
	public void setBusyLoad(boolean status) {
		// Busy state is shown on this layout's own progress view.
		super.setBusyLoad(status, R.id.progress_main);
	}

}
