// A stand-in for a model service: a small OpenAI-compatible chat-completions server on this machine, so the
// walkthrough's AI jobs (suggested inputs, the drawn sequence, the explained walk) can run here. It is not a model:
// it computes each answer from the request it gets. Start: node stubs/model-server.mjs [port] (default 8765), then
// WALK_AI_URL=http://127.0.0.1:8765/v1 WALK_AI_MODEL=stand-in. Every request is appended to $STUB_LOG, one a line, when set.
import http from 'node:http';
import fs from 'node:fs';

const port = Number(process.argv[2] ?? process.env.PORT ?? 8765);

function text(message) {
  const c = message?.content;
  if (typeof c === 'string') return c;
  return Array.isArray(c) ? c.map((p) => p.text ?? '').join('') : '';
}

// A literal of the function's language for an input of the given type.
function literal(language, type) {
  const t = (type ?? '').toLowerCase();
  if (/bool/.test(t)) return language === 'python' ? 'True' : 'true';
  if (/str|char/.test(t)) return '"walk"';
  if (/float|double|decimal|f32|f64/.test(t)) return '2.5';
  if (/list|\[\]|vec|array|set|slice|sequence/.test(t)) {
    return { kotlin: 'listOf(1, 2, 3)', java: 'List.of(1, 2, 3)', rust: 'vec![1, 2, 3]', go: '[]int{1, 2, 3}' }[language] ?? '[1, 2, 3]';
  }
  return '3';
}

function inputs(prompt) {
  const language = /^Language: (\S+)/m.exec(prompt)?.[1] ?? '';
  const block = prompt.split('Input paths the function reads:')[1]?.split('\n\n')[0] ?? '';
  const values = block.split('\n').map((l) => l.trim()).filter(Boolean).map((l) => {
    const [name, type] = l.split(/:\s*/, 2);
    return { name, value: literal(language, type) };
  });
  return { content: JSON.stringify({ values }) };
}

// A drawing of the calls the prompt lists: one lane per lane named, one message per listed call, citing its line.
function sequence(prompt) {
  const lanes = [];
  const messages = [];
  for (const line of prompt.split('\n')) {
    const m = /^\s*(.+?) -> (.+?)(?: \(outside: .*?\))?: (.+?)  @ (.+):(\d+)/.exec(line);
    if (!m) continue;
    const [, from, to, label, file, at] = m;
    for (const name of [from, to]) if (!lanes.some((l) => l.name === name)) lanes.push({ name, kind: 'class' });
    messages.push({ from, to, label, kind: from === to ? 'self' : 'call', file, line: Number(at) });
  }
  return { content: JSON.stringify({ lanes, messages, frames: [], notes: [] }) };
}

let calls = 0;
function call(name, args) {
  calls += 1;
  return { id: `call_${calls}`, type: 'function', function: { name, arguments: JSON.stringify(args) } };
}

// The walkthrough agent: read the function first, then write the overview, every line and the end in one reply.
function walkthrough(messages) {
  const brief = text(messages.find((m) => m.role === 'user'));
  const read = messages.some((m) => m.role === 'tool');
  if (!read) {
    const id = /symbol_id=(\S+)/.exec(brief)?.[1] ?? '';
    return { tool_calls: [call('read_code', { symbol: id })] };
  }
  const source = new Map();
  for (const l of brief.split('The walk, in order')[0].split('\n')) {
    const m = /^\s*(\d+) \| (.*)$/.exec(l);
    if (m) source.set(Number(m[1]), m[2].trim());
  }
  const wanted = /Lines to explain: ([\d, ]+)\./.exec(brief)?.[1].split(',').map((n) => Number(n.trim())) ?? [];
  const name = /^Function: (.+?) · /m.exec(brief)?.[1] ?? 'the function';
  const lines = wanted.map((line) => ({
    line,
    title: (source.get(line) ?? `line ${line}`).slice(0, 60),
    detail: `Line ${line} of ${name}.`,
  }));
  return {
    tool_calls: [
      call('write_overview', {
        summary: `Walks through ${name}.`,
        overview: `${name} runs the lines below in order.`,
        phases: [{ title: 'The walk', summary: 'Every line the walk stops on.', first_line: wanted[0] ?? 1 }],
      }),
      call('explain_lines', { lines }),
      call('finish_walk', { result: `${name} ends as the walk shows.` }),
    ],
  };
}

function answer(body) {
  const messages = body.messages ?? [];
  const system = text(messages.find((m) => m.role === 'system'));
  const user = text(messages.findLast((m) => m.role === 'user'));
  if ((body.tools ?? []).some((t) => t.function?.name === 'write_overview')) return walkthrough(messages);
  if (system.includes('example inputs')) return inputs(user);
  if (system.includes('sequence diagram')) return sequence(user);
  return { content: 'The stand-in answers only the walkthrough requests.' };
}

function send(res, body) {
  const reply = answer(body);
  const finish = reply.tool_calls ? 'tool_calls' : 'stop';
  const base = { id: `chatcmpl-${Date.now()}`, created: Math.floor(Date.now() / 1000), model: body.model ?? 'stand-in' };
  const usage = { prompt_tokens: 1, completion_tokens: 1, total_tokens: 2 };
  if (!body.stream) {
    res.writeHead(200, { 'content-type': 'application/json' });
    const message = { role: 'assistant', content: reply.content ?? null, tool_calls: reply.tool_calls };
    return res.end(JSON.stringify({ ...base, object: 'chat.completion', choices: [{ index: 0, message, finish_reason: finish }], usage }));
  }
  res.writeHead(200, { 'content-type': 'text/event-stream' });
  const chunk = (delta, finishReason = null, extra = {}) => res.write(`data: ${JSON.stringify({
    ...base, object: 'chat.completion.chunk', choices: [{ index: 0, delta, finish_reason: finishReason }], ...extra,
  })}\n\n`);
  chunk({ role: 'assistant', content: '' });
  if (reply.content) for (let i = 0; i < reply.content.length; i += 40) chunk({ content: reply.content.slice(i, i + 40) });
  (reply.tool_calls ?? []).forEach((c, index) => chunk({ tool_calls: [{ index, ...c }] }));
  chunk({}, finish, { usage });
  res.end('data: [DONE]\n\n');
}

http.createServer((req, res) => {
  let raw = '';
  req.on('data', (d) => { raw += d; });
  req.on('end', () => {
    if (req.method !== 'POST' || !req.url.endsWith('/chat/completions')) {
      res.writeHead(404);
      return res.end();
    }
    try {
      const body = JSON.parse(raw);
      if (process.env.STUB_LOG) fs.appendFileSync(process.env.STUB_LOG, `${JSON.stringify(body)}\n`);
      send(res, body);
    } catch (e) {
      res.writeHead(400, { 'content-type': 'application/json' });
      res.end(JSON.stringify({ error: { message: String(e), type: 'invalid_request_error' } }));
    }
  });
}).listen(port, '127.0.0.1', () => console.log(`model stand-in on http://127.0.0.1:${port}/v1`));
