package com.solsalor.android.model.section;

import b.f.b.x.a_2;
import b.f.b.x.c_2;

import java.util.ArrayList;

/**
 * A titled block of sections. more and elements hold further Section objects, so the structure can
 * nest to any depth.
 */
public class SectionGroup {

    @a_2
    @c_2("title")
    public String title;
    @a_2
    @c_2("more")
    public Section more;
    @a_2
    @c_2("draw_mode")
    public DrawMode drawMode;
    @a_2
    @c_2("elements")
    public ArrayList<Section> elements;


    public enum DrawMode {
        @c_2("text") TEXT,
        @c_2("horizontal") HORIZONTAL,
        @c_2("grid") GRID,
        @c_2("linear") LINEAR,
        @c_2("tags") TAGS
    }
}
