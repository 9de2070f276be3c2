#!/usr/bin/env python3
"""Writes the view binding classes that Android's build would make, one per layout:
python3 viewbinding.py RES_DIR GEN_DIR PACKAGE -> GEN_DIR/PACKAGE/databinding/<Layout>Binding.java"""
import os, sys, xml.etree.ElementTree as ET

A = "{http://schemas.android.com/apk/res/android}"
VIEW = {"View", "ViewStub", "SurfaceView", "TextureView"}

def pascal(name):
    return "".join(p[:1].upper() + p[1:] for p in name.split("_"))

def camel(name):
    s = pascal(name)
    return s[:1].lower() + s[1:]

def jtype(e):
    tag = e.get("class", "View") if e.tag == "view" else e.tag
    if "." in tag: return tag
    if tag == "WebView": return "android.webkit.WebView"
    return ("android.view." if tag in VIEW else "android.widget.") + tag

def binding(pkg, layout, root):
    cls = pascal(layout) + "Binding"
    rtype, views = jtype(root), {}
    for e in root.iter():
        ident = e.get(A + "id", "")
        if e.tag not in ("include", "merge", "fragment", "requestFocus") and ident.startswith("@+id/"):
            views.setdefault(ident[5:], (jtype(e), e is root))
    names = [(camel(i), i, t, is_root) for i, (t, is_root) in views.items()]
    fields = "".join(f"  public final {t} {n};\n" for n, _, t, _ in names)
    ctor = ", ".join([f"{rtype} rootView"] + [f"{t} {n}" for n, _, t, _ in names])
    sets = "".join(f"    this.{n} = {n};\n" for n, *_ in names)
    new = f"return new {cls}(" + ", ".join([f"({rtype}) rootView"] + [n for n, *_ in names]) + ");"
    finds = "".join(f"      {t} {n} = ({t}) rootView;\n" if is_root else f"      id = R.id.{i};\n"
                    f"      {t} {n} = rootView.findViewById(id);\n      if ({n} == null) break missing;\n"
                    for n, i, t, is_root in names)
    body = (f"    int id;\n    missing: {{\n{finds}      {new}\n    }}\n"
            "    String missingId = rootView.getResources().getResourceName(id);\n"
            '    throw new NullPointerException("Missing required view with ID: ".concat(missingId));\n'
            if "break" in finds else finds.replace("      ", "    ") + f"    {new}\n")
    return cls, f"""package {pkg}.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import {pkg}.R;

public final class {cls} implements ViewBinding {{
  private final {rtype} rootView;
{fields}
  private {cls}({ctor}) {{
    this.rootView = rootView;
{sets}  }}

  @Override
  public {rtype} getRoot() {{
    return rootView;
  }}

  public static {cls} inflate(LayoutInflater inflater) {{
    return inflate(inflater, null, false);
  }}

  public static {cls} inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {{
    View root = inflater.inflate(R.layout.{layout}, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }}

  public static {cls} bind(View rootView) {{
{body}  }}
}}
"""

res, gen, pkg = sys.argv[1:4]
out = os.path.join(gen, *pkg.split("."), "databinding")
os.makedirs(out, exist_ok=True)
layouts = os.path.join(res, "layout")
for f in sorted(os.listdir(layouts) if os.path.isdir(layouts) else []):
    root = ET.parse(os.path.join(layouts, f)).getroot() if f.endswith(".xml") else None
    if root is None or root.tag == "merge": continue
    cls, src = binding(pkg, f[:-4], root)
    with open(os.path.join(out, cls + ".java"), "w") as w: w.write(src)
