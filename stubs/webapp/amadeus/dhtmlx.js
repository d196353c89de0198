/*
 * Stands in for the parts of the dhtmlx suite that the cockpit's generated javascript calls: a
 * layout whose cells take an object, a toolbar and a status bar, and synchronous ajax.
 */
function dhtmlXLayoutObject(parent) {
  var cells = {};
  this.cells = function(id) {
    if (!cells[id]) {
      cells[id] = new dhtmlXLayoutCell(parent);
    }
    return cells[id];
  };
}

function dhtmlXLayoutCell(parent) {
  var toolbar = document.createElement("div");
  var body = document.createElement("div");
  var status = document.createElement("div");
  toolbar.className = "toolbar";
  body.className = "cell";
  status.className = "statusbar";
  parent.appendChild(toolbar);
  parent.appendChild(body);
  parent.appendChild(status);
  this.hideHeader = function() {};
  this.attachObject = function(obj) {
    if (obj) {
      body.appendChild(obj);
    }
  };
  this.attachToolbar = function() {
    return new dhtmlXToolbarObject(toolbar);
  };
  this.attachStatusBar = function() {
    return { setText: function(html) { status.innerHTML = html; } };
  };
}

function dhtmlXToolbarObject(parent) {
  var items = {};
  var events = {};
  var self = this;
  function add(id, pos, el) {
    el.setAttribute("data-pos", pos);
    var next = null;
    for (var i = 0; i < parent.childNodes.length; i++) {
      if (Number(parent.childNodes[i].getAttribute("data-pos")) > pos) {
        next = parent.childNodes[i];
        break;
      }
    }
    parent.insertBefore(el, next);
    items[id] = el;
  }
  function fire(name, args) {
    if (events[name]) {
      events[name].apply(self, args);
    }
  }
  this.addButton = function(id, pos, text, img, imgDis) {
    var b = document.createElement("button");
    b.type = "button";
    b.id = "tb_" + id;
    b.appendChild(document.createTextNode(text));
    b.onclick = function() { fire("onClick", [id]); };
    add(id, pos, b);
  };
  this.addSeparator = function(id, pos) {
    var s = document.createElement("span");
    s.className = "separator";
    add(id, pos, s);
  };
  this.addText = function(id, pos, text) {
    var t = document.createElement("span");
    t.innerHTML = text;
    add(id, pos, t);
  };
  this.addInput = function(id, pos, value, width) {
    var i = document.createElement("input");
    i.type = "text";
    i.id = "tb_" + id;
    i.value = value;
    i.style.width = width + "px";
    i.onkeydown = function(e) {
      if ((e || window.event).keyCode == 13) {
        fire("onEnter", [id, i.value]);
      }
    };
    add(id, pos, i);
  };
  this.disableItem = function(id) {
    if (items[id]) {
      items[id].disabled = true;
    }
  };
  this.enableItem = function(id) {
    if (items[id]) {
      items[id].disabled = false;
    }
  };
  this.getValue = function(id) {
    return items[id] ? items[id].value : "";
  };
  this.attachEvent = function(name, handler) {
    events[name] = handler;
  };
}

var dhtmlxAjax = {
  getSync: function(url) {
    var xhr = new XMLHttpRequest();
    xhr.open("GET", url, false);
    xhr.send(null);
    return { xmlDoc: xhr };
  }
};
