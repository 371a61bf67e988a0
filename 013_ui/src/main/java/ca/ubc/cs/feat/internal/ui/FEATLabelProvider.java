package ca.ubc.cs.feat.internal.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * A label provider that keeps the images it made until it is disposed, and
 * whether long names are hidden.
 */
public class FEATLabelProvider extends LabelProvider {

	private boolean aHideLongNames;
	private Map<ImageDescriptor, Image> aImages = new HashMap<ImageDescriptor, Image>();

	public Image retrieveImage(ImageDescriptor pDescriptor) {
		return aImages.computeIfAbsent(pDescriptor, ImageDescriptor::createImage);
	}

	public void dispose() {
		for (Image lImage : aImages.values())
			lImage.dispose();
		aImages.clear();
		super.dispose();
	}

	public boolean hideLongNames() {
		return aHideLongNames;
	}

	public void setHideLongNames(boolean pValue) {
		aHideLongNames = pValue;
	}
}
