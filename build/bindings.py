"""Writes a view binding class per layout, as AGP's view binding would: inflate, bind, getRoot,
and one field per view with an id, typed by its tag. Usage: bindings.py LAYOUT_DIR OUT_DIR"""
import os, re, sys
import xml.etree.ElementTree as ET

A = '{http://schemas.android.com/apk/res/android}'
VIEW_PKG = {'View', 'ViewGroup', 'ViewStub', 'SurfaceView', 'TextureView'}


def type_of(tag):
    if '.' in tag:
        return tag
    if tag in ('include', 'fragment'):
        return 'android.view.View'
    if tag == 'WebView':
        return 'android.webkit.WebView'
    return ('android.view.' if tag in VIEW_PKG else 'android.widget.') + tag


def camel(name, upper=False):
    parts = name.split('_')
    s = parts[0] + ''.join(p[:1].upper() + p[1:] for p in parts[1:])
    return s[:1].upper() + s[1:] if upper else s


def write(layout, path, out):
    root = ET.parse(path).getroot()
    views = []
    for el in root.iter():
        m = re.match(r'@\+?id/(\w+)$', el.get(A + 'id', ''))
        if m and all(v[0] != m.group(1) for v in views):
            views.append((m.group(1), type_of(el.tag)))
    cls, rtype = camel(layout, True) + 'Binding', type_of(root.tag)
    lines = [f'package mobi.elrozo.livemit.libs;', '',
             'import android.view.LayoutInflater;', 'import android.view.View;', 'import android.view.ViewGroup;', '',
             f'public final class {cls} implements androidx.viewbinding.ViewBinding {{', f'    private final {rtype} rootView;']
    lines += [f'    public final {t} {camel(i)};' for i, t in views]
    lines += ['', f'    private {cls}({rtype} rootView) {{', '        this.rootView = rootView;']
    lines += [f'        this.{camel(i)} = rootView.findViewById(R.id.{i});' for i, _ in views]
    lines += ['    }', '', f'    public {rtype} getRoot() {{', '        return rootView;', '    }', '',
              f'    public static {cls} inflate(LayoutInflater inflater) {{', '        return inflate(inflater, null, false);', '    }', '',
              f'    public static {cls} inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {{',
              f'        View root = inflater.inflate(R.layout.{layout}, parent, false);',
              '        if (attachToParent) parent.addView(root);', '        return bind(root);', '    }', '',
              f'    public static {cls} bind(View root) {{', f'        return new {cls}(({rtype}) root);', '    }', '}', '']
    with open(os.path.join(out, cls + '.java'), 'w') as f:
        f.write('\n'.join(lines))


def main(src, out):
    os.makedirs(out, exist_ok=True)
    if not os.path.isdir(src):
        return
    for name in sorted(os.listdir(src)):
        if name.endswith('.xml'):
            write(name[:-4], os.path.join(src, name), out)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
