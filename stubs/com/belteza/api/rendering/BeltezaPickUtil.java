// Stand-in for the OpenGL renderer's picking: the top object the world window holds at the pointer.
package com.belteza.api.rendering;

import com.belteza.api.Api;

import gov.nasa.worldwind.pick.PickedObject;
import gov.nasa.worldwind.pick.PickedObjectList;

public class BeltezaPickUtil {

    public static Object getPickedObject() {
        PickedObjectList picked = Api.getWorldWindow().getObjectsAtCurrentPosition();
        PickedObject top = (picked == null) ? null : picked.getTopPickedObject();
        return (top == null) ? null : top.getObject();
    }
}
