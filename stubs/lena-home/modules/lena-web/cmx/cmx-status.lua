-- Stand-in for the cmx status module of the web server (httpd): a mod_lua handler that answers
-- GET /cmx-status?cmd=monitor&format=json with this httpd's own state, read from its scoreboard, /proc
-- and its mod_jk workers.properties. The JSON keys are those the node agent reads (CmxStatusInfo,
-- ProcessInfo, WasInfo): times in ms, CPU in seconds used so far by the parent and its children.

local function stat(pid) -- user and system CPU seconds of a process, nil when it is gone
	local f = io.open("/proc/" .. pid .. "/stat")
	if not f then return nil end
	local fields = {}
	for v in f:read("l"):match("%) (.*)"):gmatch("%S+") do fields[#fields + 1] = v end
	f:close()
	return fields[12] / 100, fields[13] / 100, fields[2] -- utime, stime (clock ticks), ppid
end

-- mod_jk workers the load balancers of worker.list forward to (or ajp13 workers listed directly);
-- a property comes from the worker or from the worker its "reference" names.
local function wasInfos(root, threadsPerChild)
	local props, infos = {}, {}
	for line in io.lines(root .. "/conf/extra/workers.properties") do
		local k, v = line:match("^%s*([^#=%s]+)%s*=%s*(.-)%s*$")
		if k then props[k] = v end
	end
	local function prop(w, p) return props["worker." .. w .. "." .. p]
		or props[(props["worker." .. w .. ".reference"] or "") .. "." .. p] end
	local established = {}
	for _, file in ipairs({ "/proc/net/tcp", "/proc/net/tcp6" }) do
		for line in io.lines(file) do
			local port, st = line:match("^%s*%d+: %x+:%x+ %x+:(%x+) (%x+)")
			if st == "01" then established[tonumber(port, 16)] = (established[tonumber(port, 16)] or 0) + 1 end
		end
	end
	for w in (props["worker.list"] or ""):gmatch("[^,%s]+") do
		local members = prop(w, "balance_workers") or (prop(w, "type") == "ajp13" and w or "")
		for m in members:gmatch("[^,%s]+") do
			infos[#infos + 1] = string.format('{"jvmRoute":"%s","maxConnections":%d,"activeConnections":%d}',
				prop(m, "route") or m, tonumber(prop(m, "connection_pool_size")) or threadsPerChild,
				established[tonumber(prop(m, "port"))] or 0)
		end
	end
	return table.concat(infos, ",")
end

function handle(r)
	local _, _, parent = stat("self")
	local user, system = stat(parent)
	local busy, pids = 0, {}
	for i = 0, r.mpm_query(4) - 1 do -- AP_MPMQ_HARD_LIMIT_DAEMONS
		local pid = math.floor(r:scoreboard_process(i).pid)
		local u, s
		if pid > 0 then u, s = stat(pid) end
		if u then
			user, system = user + u, system + s
			pids[#pids + 1] = '{"pid":' .. pid .. '}'
			for j = 0, r.mpm_query(5) - 1 do -- AP_MPMQ_HARD_LIMIT_THREADS
				local status = r:scoreboard_worker(i, j).status -- busy: not dead, starting, ready or idle-kill
				if status ~= 0 and status ~= 1 and status ~= 2 and status ~= 10 then busy = busy + 1 end
			end
		end
	end
	r.content_type = "application/json"
	r:puts(string.format('{"restartTime":%d,"currentTime":%d,"systemCpuUsage":%.2f,"userCpuUsage":%.2f,'
		.. '"activeThreads":%d,"maxThreads":%d,"processInfos":[%s],"wasInfos":[%s]}',
		r.started * 1000, math.floor(r:clock() / 1000), system, user, busy,
		r.mpm_query(12) * r.mpm_query(6), -- AP_MPMQ_MAX_DAEMONS * AP_MPMQ_MAX_THREADS = MaxRequestWorkers
		table.concat(pids, ","), wasInfos(r:server_info().server_root, r.mpm_query(6))))
	return apache2.OK
end
